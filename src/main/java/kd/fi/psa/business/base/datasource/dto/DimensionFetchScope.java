/*
 * Holds one dimension number and the member scopes chosen for it. It renders them either as a
 * short display text or as a JSON tag of the whole object.
 */
package kd.fi.psa.business.base.datasource.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.psa.business.base.datasource.ext.BCMMemberScopeEnum;

/**
 * 取数范围
 */
public class DimensionFetchScope implements Serializable {

    private static final long serialVersionUID = -3823589726904770159L;

    //维度
    private String dimNumber;

    private List<MemberScope> members;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setMembers(List<MemberScope> members) {
        this.members = members;
    }

    public List<MemberScope> getMembers() {
        if (members == null)
            members = new ArrayList<>();
        return members;
    }

    //显示文本

    public String toDescText() {
        List<MemberScope> scopes = this.getMembers();

        // Only the first three members are shown, each as its name, a full-width colon and the
        // scope's enum text, joined by full-width semicolons. For example, five members give three
        // entries plus a trailing ellipsis. Text over 200 characters is cut to 200 before the
        // ellipsis is added.
        String text = scopes.stream().limit(3) // 取前3个成员
                .map(scope -> scope.getName() + "：" + BCMMemberScopeEnum.getEnum(scope.getScope()).getText())
                .collect(Collectors.joining("；"));

        String substring = text.substring(0, Math.min(text.length(), 200));

        if (scopes.size() > 3 || text.length() > 200) {
            substring += "...";
        }

        return substring;
    }


    public String toTagText() {

        List<MemberScope> scopes = this.getMembers();
        // An empty member list gives an empty tag instead of JSON with no members.
        if (scopes.isEmpty())
            return "";

        return SerializationUtils.toJsonString(this);

    }
}
