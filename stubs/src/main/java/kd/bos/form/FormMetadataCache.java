// Stand-in for the host platform: form metadata; a form's model type is the "modelType" (else the
// "kind") of its metadata file "metadata/<form>.json".
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        try (InputStream in = FormMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + formId + ".json")) {
            if (in == null) {
                throw new KDBizException("表单" + formId + "的元数据不存在");
            }
            JsonNode root = new ObjectMapper().readTree(in);
            return new FormConfig(root.path("modelType").asText(root.path("kind").asText("entity")));
        } catch (IOException e) {
            throw new KDBizException("表单" + formId + "的元数据无法读取：" + e.getMessage());
        }
    }
}
