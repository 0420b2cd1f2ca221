// Stand-in for the platform's operation result: succeeded pks, per-bill errors and warnings, a message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final List<IOperateInfo> warnings = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<IOperateInfo> getWarnings() {
        return warnings;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addInfo(Object pk, String text, boolean error) {
        Object pkValue = pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
        IOperateInfo info = new IOperateInfo() {
            public String getMessage() {
                return text;
            }

            public Object getPkValue() {
                return pkValue;
            }
        };
        (error ? errors : warnings).add(info);
    }
}
