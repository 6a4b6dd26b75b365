/*
 * Generic contract for a component that turns a request parameter into a result object.
 */
package kd.fi.psa.business.base.management.exec.processor;

/**
 * 数据处理接口
 */
public interface Processor<P> {

    Object process(P params);

}
