/*
 * Applies the result of a campaign request to an AdvancedLoadManager. On success it passes the
 * unit to the manager, then stores the unit's request id and ads. On failure, or if applying the
 * unit throws, it logs, posts a notifier when the manager has a handler, and calls finishLoad.
 */
package com.mbridge.msdk.advanced.manager;

import com.mbridge.msdk.advanced.request.CampaignRequestListener;
import com.mbridge.msdk.foundation.entity.CampaignUnit;
import com.mbridge.msdk.foundation.tools.LogUtil;

class CampaignLoadListener extends CampaignRequestListener {
    final AdvancedLoadManager outer;
    final String requestTag;
    final int loadType;

    CampaignLoadListener(AdvancedLoadManager outer, int requestType, String s, int loadType) {
        super(requestType);
        this.outer = outer;
        requestTag = s;
        this.loadType = loadType;
    }

    @Override
    public void onLoadCampaignSuccess(CampaignUnit unit, int i) {
        try {
            // If handleCampaignUnit throws, requestId and ads are never assigned and keep their
            // earlier values.
            outer.handleCampaignUnit(unit, i, outer.unitId, requestTag);
            this.outer.requestId = unit.getRequestId();
            outer.ads = unit.getAds();
        } catch (Exception e) {
            LogUtil.error(AdvancedLoadManager.TAG, e.getMessage());
            LogUtil.info(AdvancedLoadManager.TAG, "onLoadCompaginSuccess 数据刚请求失败");
            // Report the failure on the manager's handler thread
            if (this.outer.handler != null) {
                this.outer.handler.post(new LoadExceptionNotifier(this, e, i, unit));
            }
            // This runs even when handler is null, so the load still ends, just without a
            // notification.
            this.outer.finishLoad();
        }
    }

    @Override
    public void onLoadCampaignFailed(int i, String s) {
        LogUtil.error(AdvancedLoadManager.TAG, s);
        LogUtil.info(AdvancedLoadManager.TAG, "onLoadCompaginFailed load failed errorCode:" + i + " msg:" + s);
        if (this.outer.handler != null) {
            this.outer.handler.post(new LoadFailureNotifier(this, s));
        }
        this.outer.finishLoad();
    }
}
