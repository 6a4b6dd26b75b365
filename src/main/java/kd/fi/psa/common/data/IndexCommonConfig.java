/*
 * One row of psa_common_config: for an indicator type of an index model, the indexes that give
 * its actual and target values and the numerator and denominator of its rate.
 */
package kd.fi.psa.common.data;

import java.io.Serializable;

public class IndexCommonConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String type;
    private final Long indexmodel;
    private final Long target;
    private final Long actual;
    private final Long molecule;
    private final Long denominator;

    public IndexCommonConfig(String type, Long indexmodel, Long target, Long actual, Long molecule, Long denominator) {
        this.type = type;
        this.indexmodel = indexmodel;
        this.target = target;
        this.actual = actual;
        this.molecule = molecule;
        this.denominator = denominator;
    }

    public String getType() {
        return type;
    }

    public Long getIndexmodel() {
        return indexmodel;
    }

    public Long getTarget() {
        return target;
    }

    public Long getActual() {
        return actual;
    }

    public Long getMolecule() {
        return molecule;
    }

    public Long getDenominator() {
        return denominator;
    }
}
