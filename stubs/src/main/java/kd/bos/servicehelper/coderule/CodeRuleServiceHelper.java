// Stand-in for the host platform: the coding-rule service. An entity's rule is the number prefix its
// metadata file names ("codeRule"); a number is the prefix, the date and a serial that rises by one
// each time. An entity without a rule gets no number.
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> SERIALS = new ConcurrentHashMap<>();

    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        String[] numbers = getBatchNumber(entityName, dataEntity, orgId, 1);
        return numbers.length == 0 ? null : numbers[0];
    }

    public static String[] getBatchNumber(String entityName, DynamicObject dataEntity, String orgId, int count) {
        String prefix = EntityMetadataCache.getDataEntityType(entityName).getCodeRule();
        if (prefix == null) {
            return new String[0];
        }
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        AtomicLong serial = SERIALS.computeIfAbsent(entityName, key -> new AtomicLong());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = String.format("%s%s%06d", prefix, date, serial.incrementAndGet());
        }
        return numbers;
    }
}
