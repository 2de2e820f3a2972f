/*
 * Invite poster template: an image url plus the pointStart and pointEnd string arrays. The arrays
 * are stored and returned as the same instances, so changing an array returned by a getter changes
 * the template. Their length and format are not checked here.
 */
package cn.drabevex.dailycoupon.partner;

import java.io.Serializable;

// 邀请海报模板
public class DaogouPartnerInviteTemplate implements Serializable {

    private String imageUrl;

    private String[] pointStart;

    private String[] pointEnd;

    public DaogouPartnerInviteTemplate() {
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String[] getPointStart() {
        return pointStart;
    }

    public void setPointStart(String[] pointStart) {
        this.pointStart = pointStart;
    }

    public String[] getPointEnd() {
        return pointEnd;
    }

    public void setPointEnd(String[] pointEnd) {
        this.pointEnd = pointEnd;
    }
}
