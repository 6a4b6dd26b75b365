// Stand-in for the host platform: the current request's user, organisation and trace id, held per
// thread (a new thread starts with a copy of its parent's).
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private String userId = "1";
    private String userName = "administrator";
    private long orgId = 1L;
    private String accountId = "1";
    private String tenantId = "default";
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String lang = "zh_CN";

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public static RequestContext create() {
        RequestContext ctx = new RequestContext();
        CURRENT.set(ctx);
        return ctx;
    }

    public RequestContext copy() {
        RequestContext ctx = new RequestContext();
        ctx.userId = userId;
        ctx.userName = userName;
        ctx.orgId = orgId;
        ctx.accountId = accountId;
        ctx.tenantId = tenantId;
        ctx.traceId = traceId;
        ctx.lang = lang;
        return ctx;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getLang() {
        return lang;
    }
}
