// Stand-in for the host platform's API (kd.bos.*): options of an operation; plain behaviour for the runner and tests.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
