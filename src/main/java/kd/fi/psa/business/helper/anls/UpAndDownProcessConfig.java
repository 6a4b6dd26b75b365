/*
 * Carries the settings for TdaDataImageProcessor: the design dataset to read, the columns that
 * hold the index key and value, the filter and style strategies, text colors, icon paths and
 * whether to take absolute values. A Builder created from the dataset fills in defaults and lets
 * callers override them. It then either returns the config or runs the processor on it at once.
 * The processor writes its two row selections back through setFilterRows and setFilterRows2. Both
 * strategies receive the whole config, so they can read any field here.
 */
package kd.fi.psa.business.helper.anls;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.psa.business.anls.strategy.DefaultDataFilterStrategy;
import kd.fi.psa.business.anls.strategy.DefaultStyleStrategy;
import kd.fi.psa.business.anls.strategy.IDataFilterStrategy;
import kd.fi.psa.business.anls.strategy.IStyleStrategy;
import kd.fi.psa.common.data.TdaDesignData;

public class UpAndDownProcessConfig {

    /**
     * A row is kept only when its index column equals this value. There is no default, and while
     * it is blank the processor returns without doing anything.
     */
    String indexColFilterVal;
    /**
     * Its diagram param map is shared with the processor, which puts the batch flag into it.
     */
    TdaDesignData designDataSet;
    String indexCol;
    String indexValCol;
    String customCol;
    String customColFilterVal;
    /**
     * Set by the processor to the rows whose index column matched, before the filter strategy
     * runs.
     */
    List<Object[]> filterRows;
    /**
     * Set by the processor to the rows kept by the filter strategy; their value cells may be made
     * absolute.
     */
    List<Object[]> filterRows2;
    // 过滤策略
    IDataFilterStrategy filterStrategy;
    // 样式策略
    IStyleStrategy styleStrategy;

    String imgName;
    String textName;
    String changeType;
    // 文本颜色
    String textzColor;
    //涨文本颜色
    String textGtzColor;
    //跌文本颜色
    String textLtzColor;
    //是否取绝对值
    String absFlag;

    String zUrl;

    // 指标值大于0的图标
    String upUrl;
    // 指标值小于0的图标
    String downUrl;

    /**
     * Copies every builder field. imgName, textName and textzColor have no builder default and
     * stay null unless set.
     */
    private UpAndDownProcessConfig(Builder builder) {
        this.indexColFilterVal = builder.indexColFilterVal;
        this.imgName = builder.imgName;
        this.textName = builder.textName;
        this.changeType = builder.changeType;
        this.designDataSet = builder.designDataSet;
        this.indexCol = builder.indexCol;
        this.indexValCol = builder.indexValCol;
        this.customCol = builder.customCol;
        this.customColFilterVal = builder.customColFilterVal;
        this.filterStrategy = builder.filterStrategy;
        this.styleStrategy = builder.styleStrategy;
        this.textzColor=builder.textzColor;
        this.textLtzColor=builder.textLtzColor;
        this.textGtzColor=builder.textGtzColor;
        this.absFlag=builder.absFlag;
        this.zUrl=builder.zUrl;
        this.upUrl=builder.upUrl;
        this.downUrl=builder.downUrl;
        // Creating an empty diagram param map here lets the processor write to getParamMap without
        // a null check. A null designDataSet is left as is, and getParamMap would then fail.
        if (designDataSet != null && designDataSet.getDiagramParamMap() == null) {
            this.designDataSet.setDiagramParamMap(new HashMap<>());
        }
    }

    public IDataFilterStrategy getFilterStrategy() {
        return filterStrategy;
    }

    public void setFilterStrategy(IDataFilterStrategy filterStrategy) {
        this.filterStrategy = filterStrategy;
    }

    public IStyleStrategy getStyleStrategy() {
        return styleStrategy;
    }

    public void setStyleStrategy(IStyleStrategy styleStrategy) {
        this.styleStrategy = styleStrategy;
    }

    /**
     * Same as calling new Builder(designDataSet).
     */
    public static Builder create(TdaDesignData designDataSet) {
        return new Builder(designDataSet);
    }

    public static class Builder {
        private final TdaDesignData designDataSet;
        private String indexColFilterVal;
        private String indexCol;
        private String indexValCol;
        private String customCol;
        private String customColFilterVal;
        private IDataFilterStrategy filterStrategy;
        private IStyleStrategy styleStrategy;
        String imgName;
        String textName;
        String changeType;
        String textzColor;
        String textGtzColor;
        String textLtzColor;
        String absFlag;
        String zUrl;
        String upUrl;
        String downUrl;

        /**
         * Sets defaults: column names index_pk, index_value and index_valuetype, custom filter
         * value 01, the default filter and style strategies, change type 0, a red and a green text
         * color, absolute values on and an empty zUrl.
         */
        public Builder(TdaDesignData designDataSet) {
            this.designDataSet = designDataSet;
            this.indexCol = "index_pk";
            this.indexValCol = "index_value";
            this.customCol = "index_valuetype";
            this.customColFilterVal = "01";
            this.upUrl = "./kingdee/tmc/images/pc/tda/icon/up.png";
            this.downUrl = "./kingdee/tmc/images/pc/tda/icon/down.png";
            this.zUrl = "";
            this.filterStrategy = new DefaultDataFilterStrategy();
            this.styleStrategy = new DefaultStyleStrategy();
            this.changeType = "0";
            textLtzColor = "red";
            textGtzColor = "#28D77A";
            absFlag = "1";
        }

        public Builder indexColFilterVal(String indexColFilterVal) {
            this.indexColFilterVal = indexColFilterVal;
            return this;
        }

        public Builder imgName(String imgName) {
            this.imgName = imgName;
            return this;
        }

        public Builder textName(String textName) {
            this.textName = textName;
            return this;
        }

        public Builder textzColor(String textzColor) {
            this.textzColor =textzColor;
            return this;
        }

        public Builder indexCol(String indexCol) {
            this.indexCol = indexCol;
            return this;
        }

        public Builder changeType(String changeType) {
            this.changeType = changeType;
            return this;
        }



        public Builder indexValCol(String indexValCol) {
            this.indexValCol = indexValCol;
            return this;
        }

        public Builder customCol(String customCol) {
            this.customCol = customCol;
            return this;
        }

        /**
         * Null or empty values are ignored so the default 01 stays. The same guard protects
         * textGtzColor, textLtzColor, upUrl and downUrl.
         */
        public Builder customColFilterVal(String customColFilterVal) {
            if (StringUtils.isNotEmpty(customColFilterVal)){
                this.customColFilterVal = customColFilterVal;
            }
            return this;
        }
        /**
         * No guard here: passing null or anything other than 1 turns absolute values off, because
         * the processor compares with 1.
         */
        public Builder absFlag(String absFlag) {
            this.absFlag = absFlag;
            return this;
        }

        public Builder textGtzColor(String textGtzColor) {
            if (StringUtils.isNotEmpty(textGtzColor)){
                this.textGtzColor = textGtzColor;
            }
            return this;
        }

        public Builder textLtzColor(String textLtzColor) {
            if (StringUtils.isNotEmpty(textLtzColor)){
                this.textLtzColor =textLtzColor;
            }
            return this;
        }

        /**
         * Like indexCol, indexValCol, changeType and absFlag, this setter stores null or empty
         * values as given, replacing the default.
         */
        public Builder zUrl(String zUrl) {
            this.zUrl = zUrl;
            return this;
        }

        public Builder upUrl(String upUrl) {
            if (StringUtils.isNotEmpty(upUrl)){
                this.upUrl = upUrl;
            }
            return this;
        }

        public Builder downUrl(String downUrl) {
            if (StringUtils.isNotEmpty(downUrl)){
                this.downUrl = downUrl;
            }
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values, so one builder can
         * produce several configs.
         */
        public UpAndDownProcessConfig build() {
            return new UpAndDownProcessConfig(this);
        }

        /**
         * Builds and processes in one step and then drops the config. The results are seen only
         * through changes to the design dataset rows and its param map.
         */
        public void buildProcess(){
            UpAndDownProcessConfig upAndDownProcessConfig = new UpAndDownProcessConfig(this);
            TdaDataImageProcessor.process(upAndDownProcessConfig);
        }
    }

    public TdaDesignData getDesignDataSet() {
        return designDataSet;
    }

    /**
     * Delegates to the design dataset, so it returns whatever map the dataset holds at call time.
     */
    public Map<String, Object> getParamMap() {
        return designDataSet.getDiagramParamMap();
    }

    public String getIndexCol() {
        return indexCol;
    }

    public String getIndexColFilterVal() {
        return indexColFilterVal;
    }

    public String getIndexValCol() {
        return indexValCol;
    }

    public String getCustomCol() {
        return customCol;
    }

    public String getCustomColFilterVal() {
        return customColFilterVal;
    }

    public String getImgName() {
        return imgName;
    }

    public void setImgName(String imgName) {
        this.imgName = imgName;
    }

    public String getTextName() {
        return textName;
    }

    public void setTextName(String textName) {
        this.textName = textName;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    /**
     * Called by the processor, which does not read these lists back itself.
     */
    public void setFilterRows(List<Object[]> filterRows) {
        this.filterRows = filterRows;
    }

    public void setFilterRows2(List<Object[]> filterRows2) {
        this.filterRows2 = filterRows2;
    }

    public List<Object[]> getFilterRows() {
        return filterRows;
    }

    public List<Object[]> getFilterRows2() {
        return filterRows2;
    }

    public String getTextzColor() {
        return textzColor;
    }

    public void setTextzColor(String textzColor) {
        this.textzColor = textzColor;
    }

    public String getTextGtzColor() {
        return textGtzColor;
    }

    public void setTextGtzColor(String textGtzColor) {
        this.textGtzColor = textGtzColor;
    }

    public String getTextLtzColor() {
        return textLtzColor;
    }

    public void setTextLtzColor(String textLtzColor) {
        this.textLtzColor = textLtzColor;
    }

    public String getAbsFlag() {
        return absFlag;
    }

    public void setAbsFlag(String absFlag) {
        this.absFlag = absFlag;
    }

    public String getzUrl() {
        return zUrl;
    }

    public void setzUrl(String zUrl) {
        this.zUrl = zUrl;
    }

    public String getUpUrl() {
        return upUrl;
    }

    public void setUpUrl(String upUrl) {
        this.upUrl = upUrl;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }
}
