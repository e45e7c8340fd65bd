/*
 * Fills the warntips and shorttips fields of a bill edit form from texts supplied by the subclass
 * once data is bound. It fills them again after a successful submit, unsubmit or audit. The
 * shorttips field is hidden when its text is empty.
 */
package kd.tmc.fbp.formplugin.common.disclaimer;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public abstract class AbstractLoadDisclaimerEdit extends AbstractTmcBillEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initTipMsgInfo();
    }

    // 初始化提示信息
    private void  initTipMsgInfo() {
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "warntips", this.getWarnTips());

        String shortTips = this.getShortTips();
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "shorttips", shortTips);
        this.getView().setVisible(EmptyUtil.isNoEmpty(shortTips), new String[]{"shorttips"});
        // The embedformap control is refreshed after both tip fields have been set.
        this.getView().updateView("embedformap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Failed operations and other operation keys leave the tips as they were.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess() && ("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey))) {
            this.initTipMsgInfo();
        }
    }

    // 风险提示信息
    protected abstract String getWarnTips();

    // 免责告知简短提示信息
    protected abstract  String getShortTips();
}
