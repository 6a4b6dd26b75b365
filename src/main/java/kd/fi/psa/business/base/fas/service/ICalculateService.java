/*
 * Contract for index calculation: commit by index id with mix parameters, commit a built FAFIndex,
 * and a default no-op commit of pending work.
 */
package kd.fi.psa.business.base.fas.service;

import java.util.Map;

import kd.fi.psa.business.base.fas.index.model.FAFIndex;

public interface ICalculateService {

    Map<String, Object> commitMix(Long fasIndexId, Long useOrgId, Map<String, Object> mixParams);

    Map<String, Object> commit(FAFIndex fasIndex, int timeout);

    default void commit(int timeout){}
}
