// Stand-in for the host platform: the developer portal's helper (nothing of it is called here).
package kd.bos.devportal.util;

public class DevportalUtilProxy {
}
