// Stand-in for the host platform: how a combo field is shown.
package kd.bos.entity;

public enum ComboPropShowStyle {
    Title, Value, TitleAndValue
}
