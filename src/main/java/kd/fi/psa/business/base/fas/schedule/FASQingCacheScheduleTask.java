/*
 * Declares a platform schedule task whose execute override takes a request context and a parameter
 * map; the class also holds a logger, a key built from its own class name, a two-null default
 * array and two app id strings.
 */
package kd.fi.psa.business.base.fas.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class FASQingCacheScheduleTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(FASQingCacheScheduleTask.class);
    private static final String ALGO_KEY = FASQingCacheScheduleTask.class.getName();
    private static final Object[] DEFAULT_VALUE_OBJ = {null, null};
    private static final String APP_ID = "pa";
    private static final String APP_ID2 = "faf";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    }
}
