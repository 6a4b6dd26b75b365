// Stand-in for the host platform: the languages a text can be kept in.
package kd.bos.lang;

public enum Lang {
    zh_CN
}
