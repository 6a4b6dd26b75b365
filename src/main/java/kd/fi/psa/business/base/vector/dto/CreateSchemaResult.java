/*
 * Carries the outcome of creating a vector schema: the generated repository id and the returned
 * schema number. Both keep their defaults, 0 and null, when creation fails.
 */
package kd.fi.psa.business.base.vector.dto;

/**
 * schema操作结果
 */
public class CreateSchemaResult {
    /**
     * 向量库Id
     */
    private long repoId;

    /**
     * 向量库Schema编码
     */
    private String schemaNumber;

    public CreateSchemaResult() {
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }
}
