package kd.fi.psa.business.base.datasource;

/**
 * 数据源接口
 */
public interface IDataSource {
}
