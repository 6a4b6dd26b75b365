/*
 * Defines one export/import step for a kind of configuration data. exportToString writes getKey()
 * followed by the Base64 form of whatever loadData returns. importString checks that prefix,
 * strips it and hands the rest to parseImport. Implementations read the payload back through
 * deSerializeFromBase64, which resolves only a limited set of class names. Parsing errors reach
 * the caller as KDBizException.
 */
package kd.fi.psa.business.base.export;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 单据导出接口定义
 */
public interface IDataExImport {

    /**
     * Shared by every implementation, since interface fields are implicitly static and final.
     */
    static Log logger = LogFactory.getLog(IDataExImport.class);

    /**
     * 导入数据前缀
     * 
     * @return
     */
    public String getKey();

    /**
     * 导入数据说明
     * 
     * @return
     */
    default String getTip() {
        return getKey();
    }

    /**
     * 加载出统一格式
     * 
     * @return
     */
    public Object loadData();

    /** 导出 */
    default String exportToString() {
        Object obj = loadData();
        if (obj != null) {
            // The key is a plain prefix with no separator, so importString can split the text by
            // the key's length alone.
            return getKey() + SerializationUtils.serializeToBase64(obj);
        }
        // With nothing loaded the output is just the key, which importString still accepts and
        // passes on as an empty string.
        return getKey();
    }

    /**
     * 导入获取项
     * 
     * @param dynbase64
     */
    default void importString(String dynbase64) {
        // dynbase64 must not be null. Text with another prefix skips the try and gets the generic
        // error below.
        if (dynbase64.startsWith(getKey())) {
            try {
                parseImport(dynbase64.substring(getKey().length()));
                return;
            } catch (KDBizException ex) {
                throw ex;
            } catch (KDException ex) {
                throw new KDBizException(ex.getMessage());
            } catch (Exception ex) {
                // Other failures are only logged here and then fall through to the generic
                // message, so the cause is not shown to the user.
                logger.info("解析导入文件发生错误:" + getTip(), ex);
            }
        }
        throw new KDBizException(
                ResManager.loadKDString("无法解析导入的文件，请检查文件内容是否被修改过。", "IDataExImport_0", "fi-psa-business", new Object[0]));

    }

    /**
     * 具体解析及导入
     * 
     * @param dynbase64
     */
    public void parseImport(String dynbase64);

    /**
     * deSerialize 内容
     * 
     * @param dynbase64
     * @return Object
     */
    default <T> T deSerialize(String dynbase64) {
        return IDataExImport.deSerializeFromBase64(dynbase64);
    }

    /**
     * 读取 exportToString 写出的内容，只接受导出会包含的类：基础值、集合、数据包及其元数据、DynamicLink
     *
     * @param dynbase64
     * @return Object
     */
    static <T> T deSerializeFromBase64(String dynbase64) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(dynbase64))) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName().replaceFirst("^\\[+L(.*);$", "$1");
                if (!name.startsWith("[") && !name.matches("java\\.(lang|util|math|sql)\\.\\w+|kd\\.bos\\.(dataentity|entity)\\..+")
                        && !DynamicLink.class.getName().equals(name)) {
                    throw new InvalidClassException(desc.getName(), "not allowed in an import file");
                }
                return super.resolveClass(desc);
            }
        }) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * 保存数据后处理
     * 
     * @param success
     * @param value
     */
    default void afterExcueteSave(boolean success, DynamicObject value) {

    }
}
