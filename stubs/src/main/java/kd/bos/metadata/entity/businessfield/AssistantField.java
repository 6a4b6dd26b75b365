// Stand-in for the host platform: a field that references an assistant-data item of one type.
package kd.bos.metadata.entity.businessfield;

public class AssistantField extends BasedataField {
    private static final long serialVersionUID = 1L;
    private String asstTypeId;

    public AssistantField() {
        setBaseEntityId("bos_assistantdata_detail");
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}
