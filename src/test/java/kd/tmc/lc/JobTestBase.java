/*
 * Test base whose run helper splits its arguments into bill ids and option variables, and whose
 * assertions show every operation message on failure. Subclasses load their own records after
 * base.json.
 */
package kd.tmc.lc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Db;
import kd.bos.host.OperationRunner;
import kd.bos.host.Orm;
import kd.bos.host.Start;

/** Each test gets a new in-memory database with base.json loaded; jobs run through the operation runner as the start runs them. */
public abstract class JobTestBase {
    /**
     * Counts the databases created, so that each test's JDBC URL names a new one: job1, job2 and
     * so on.
     */
    private static int databases;

    @BeforeEach
    void newDatabase() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open,
        // so later connections in the same test still see the loaded data.
        Db.configure("jdbc:h2:mem:job" + (++databases) + ";DB_CLOSE_DELAY=-1");
        load(new String(JobTestBase.class.getResourceAsStream("/base.json").readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Loads records in the start's data-file format. */
    protected static void load(String json) throws Exception {
        Start.load(JSON.parseObject(json));
    }

    /** Runs an operation on stored bills; "name=value" arguments are option variables. */
    protected static OperationResult run(String entity, String opKey, Object... idsAndVariables) {
        OperateOption option = OperateOption.create();
        List<Object> ids = new java.util.ArrayList<>();
        for (Object arg : idsAndVariables) {
            // A string with '=' is split at its first '=', so "selectRowId=[2001,2003]" sets
            // selectRowId to "[2001,2003]". Any other argument is an id, with int literals widened
            // to Long.
            if (arg instanceof String && ((String) arg).contains("=")) {
                String text = (String) arg;
                option.setVariableValue(text.substring(0, text.indexOf('=')), text.substring(text.indexOf('=') + 1));
            } else {
                ids.add(arg instanceof Integer ? Long.valueOf((Integer) arg) : arg);
            }
        }
        return OperationRunner.run(entity, opKey, ids.toArray(), option);
    }

    protected static DynamicObject bill(String entity, long id) {
        return Orm.loadSingle(entity, id);
    }

    protected static String messages(OperationResult result) {
        // Joins each error and validation message with " | " and appends the result's own message
        // when there is one, so assertRefused can match any of them.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining(" | "))
                + (result.getMessage() == null ? "" : " | " + result.getMessage());
    }

    protected static void assertDone(OperationResult result) {
        assertTrue(result.isSuccess(), () -> messages(result));
    }

    protected static void assertRefused(OperationResult result, String message) {
        assertFalse(result.isSuccess(), "the operation passed");
        assertTrue(messages(result).contains(message), () -> messages(result));
    }
}
