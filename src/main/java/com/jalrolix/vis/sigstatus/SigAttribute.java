package com.jalrolix.vis.sigstatus;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the check of one signature found. Ordered by the signing date, oldest first.
 */
public class SigAttribute implements Comparable<SigAttribute> {

    private final String subjectFields;
    private final String result;
    private final String signDate;
    private final String signReason;
    private Date signDate2;

    /** Field name, revision, modified, whole document, result detail and location are not kept: nothing reads them. */
    public SigAttribute(String fieldName, String subjectFields, String revision, boolean modified,
            boolean wholeDocument, String result, String resultDetail, String signDate, String signReason,
            String location) {
        this.subjectFields = subjectFields;
        this.result = result;
        this.signDate = signDate;
        this.signReason = signReason;
    }

    /** The value of one field of the subject text, which reads like {C=[VN], OU=[...], CN=[...]}. */
    private String subjectField(String field) {
        Matcher m = Pattern.compile("(?:^|[{,]\\s*)" + field + "=\\[([^\\]]*)\\]").matcher(subjectFields);
        return m.find() ? m.group(1) : null;
    }

    public String getSignName() {
        return subjectField("CN");
    }

    public String getDeptOfSigner() {
        String unit = subjectField("OU");
        return unit != null ? unit : subjectField("O");
    }

    public String getResult() {
        return result;
    }

    public String getSignDate() {
        return signDate;
    }

    public String getSignReason() {
        return signReason;
    }

    public void setSignDate2(Date signDate2) {
        this.signDate2 = signDate2;
    }

    @Override
    public int compareTo(SigAttribute other) {
        return signDate2.compareTo(other.signDate2);
    }
}
