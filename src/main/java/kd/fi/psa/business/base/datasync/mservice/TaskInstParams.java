/*
 * Builds the parameter map for task registration and prefills fixed identity values, the lock
 * mode, the creator and the creation time. LinkedHashMap keeps insertion order in the serialized
 * form.
 */
package kd.fi.psa.business.base.datasync.mservice;

import java.util.Date;
import java.util.LinkedHashMap;

import kd.bos.context.RequestContext;

/**
 * @description: 注册TaskInstance的参数
 */
public class TaskInstParams extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = -2844578671894017835L;

    public TaskInstParams() {
        put("cloudId", "fi");
        put("appId", "psa");
        put("tasktype", "sync");
        put("lock", "org_period");

        // The creator is read from the request context of the thread that builds the object.
        put("creator", RequestContext.get().getCurrUserId());
        put("createtime", new Date());
    }
}
