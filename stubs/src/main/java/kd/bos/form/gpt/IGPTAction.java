// Stand-in for the host platform: an action that the GPT service calls by name with string parameters.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {
    Map<String, String> invokeAction(String actionName, Map<String, String> params);
}
