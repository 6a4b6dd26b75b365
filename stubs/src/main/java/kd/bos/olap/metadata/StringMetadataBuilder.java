// Stand-in for the host platform's OLAP server: reads the members of a select's rows as their numbers
// (strings).
package kd.bos.olap.metadata;

public final class StringMetadataBuilder {
    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    private StringMetadataBuilder() {
    }
}
