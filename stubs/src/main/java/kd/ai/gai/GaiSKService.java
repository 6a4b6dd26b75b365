// Stand-in for the vector service (ai/gai): creates and drops vector stores, kept in the embedded database.
package kd.ai.gai;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.Database;
import kd.bos.exception.KDBizException;

public class GaiSKService {

    static void createTables() {
        Database.execute("create table if not exists t_gai_schema (fnumber varchar(64) primary key, frepoid bigint,"
                + " frepoNumber varchar(64), ffieldkeys varchar(1000), fcallback varchar(4000))");
        Database.execute("create table if not exists t_gai_knowledge (fschemanumber varchar(64), fdataid varchar(64),"
                + " fcontent varchar(100000), primary key (fschemanumber, fdataid))");
    }

    /** Makes a store from {repoId, repoNumber, fields:[{fieldKey}], mserviceCallBack} and answers its number. */
    public String saveSchema(String params) {
        createTables();
        JSONObject json = JSONObject.parseObject(params);
        Long repoId = json.getLong("repoId");
        JSONArray fields = json.getJSONArray("fields");
        if (repoId == null || fields == null || fields.isEmpty() || json.getString("vectorModel") == null) {
            throw new KDBizException("向量库参数不完整：" + params);
        }
        List<String> fieldKeys = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            fieldKeys.add(fields.getJSONObject(i).getString("fieldKey"));
        }
        String number = "SK" + DB.genGlobalLongId();
        Database.update("insert into t_gai_schema (fnumber, frepoid, frepoNumber, ffieldkeys, fcallback) values (?, ?, ?, ?, ?)",
                number, repoId, json.getString("repoNumber"), String.join(",", fieldKeys), json.getString("mserviceCallBack"));
        return number;
    }

    /** Drops a store and its rows. */
    public Boolean delSchema(String schemaNumber) {
        createTables();
        if (Database.update("delete from t_gai_schema where fnumber = ?", schemaNumber) == 0) {
            throw new KDBizException("向量库不存在：" + schemaNumber);
        }
        Database.update("delete from t_gai_knowledge where fschemanumber = ?", schemaNumber);
        return Boolean.TRUE;
    }
}
