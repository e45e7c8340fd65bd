/*
 * Turns a failed sign or acknowledge operation into a disclaimer prompt. When the operation failed
 * with a message containing beforeTransactionOpCancel, it opens the form named by getShowFormId as
 * a modal, passing the operation key and the bill id. When that form closes with data, the
 * operation key it returned is invoked again. The returned disclaimer id and an isDoneConfirm flag
 * of "true" are passed along as operation variables.
 */
package kd.tmc.fbp.formplugin.common.disclaimer;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractDisclaimerShowFormPlugin extends AbstractFormPlugin {

    // 弹出的界面标识
    protected abstract String getShowFormId();

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        String operateKey = e.getOperateKey();

        //判断：风险告知小窗口 是 某个操作按钮的返回执行
        if ((StringUtils.equals(this.signOpKey(), operateKey) || StringUtils.equals(this.knowOpKey(), operateKey))
                && operationResult != null && !operationResult.isSuccess()
                && EmptyUtil.isNoEmpty(operationResult.getMessage())
                && operationResult.getMessage().contains("beforeTransactionOpCancel")) {
            // 弹出确认界面
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(this.getShowFormId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The confirm form compares this key with its sign key to choose between sign and
            // acknowledge mode.
            showParameter.setCustomParam("opkey", e.getOperateKey());
            // The text after the first "#" becomes billid, so a message like X#1001 gives 1001;
            // the confirm form parses that value as a long.
            showParameter.setCustomParam("billid", operationResult.getMessage().split("#")[1]);
            // The action id DISCLAIMER_CONFIRM_BACK routes this form's close to closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "DISCLAIMER_CONFIRM_BACK"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("DISCLAIMER_CONFIRM_BACK".equals(actionId)) {
            Object returnData = event.getReturnData();
            // If the confirm form returns no data, no operation is invoked.
            if (EmptyUtil.isNoEmpty(returnData)) {
                Map<String, Object> returnMap = (Map<String, Object>) returnData;
                String returnOp = (String) returnMap.get("opkey");
                String disclaimerId = (String) returnMap.get("disclaimer");
                OperateOption operateOption = OperateOption.create();
                // The disclaimer id and the isDoneConfirm flag go to the reinvoked operation as
                // operation variables.
                operateOption.setVariableValue("disclaimer", disclaimerId);
                operateOption.setVariableValue("isDoneConfirm", Boolean.TRUE.toString());
                // returnOp is the sign key or the know key, as chosen by the confirm form from the
                // operation it finished.
                this.getView().invokeOperation(returnOp, operateOption);
            }
        }
    }

    // 获取签署的操作
    protected abstract String signOpKey();

    // 获取已知悉的操作
    protected abstract String knowOpKey();

}
