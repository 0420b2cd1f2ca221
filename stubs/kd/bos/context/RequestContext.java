// Stand-in for the platform's request context: tenant, account and user of the running request.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    /**
     * In this stub the tenant, account and user come from the lc.tenant, lc.account and lc.user
     * system properties (defaults tenant, account and 1), so every thread gets the same values.
     * The platform's context instead carries the values of the request's signed-in session.
     */
    private final String tenantId = System.getProperty("lc.tenant", "tenant");
    private final String accountId = System.getProperty("lc.account", "account");
    private final String userId = System.getProperty("lc.user", "1");

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        if (context == null) {
            context = new RequestContext();
            CURRENT.set(context);
        }
        return context;
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
