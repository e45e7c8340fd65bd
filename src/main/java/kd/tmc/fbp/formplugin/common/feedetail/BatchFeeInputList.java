/*
 * After a successful batchinput operation on a list, opens the fee batch-input form in a new main
 * tab, and refreshes the list when that form reports success. For bill types listed in
 * getBizBillProductTypes, the form opens only when exactly one audited bill is selected, and that
 * bill's number is passed as selectedRowBillNo. Other list types open the form with no bill
 * number. The list's bill form id is always passed as billFormId.
 */
package kd.tmc.fbp.formplugin.common.feedetail;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BatchFeeInputList extends AbstractListPlugin {

    /**
     * This action id links the batch-input form's close to closedCallBack.
     */
    private static final String CLOSECALLBACK_FEEBATCHINPUT = "closeCallBack_feeBatchInput";

    /**
     * The operation key that triggers opening the batch-input form.
     */
    private static final String TBL_BATCHINPUT = "batchinput";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        OperationResult operationResult = args.getOperationResult();
        if (TBL_BATCHINPUT.equals(args.getOperateKey()) && operationResult.isSuccess()) {
            // The list's form id is normalised through getBillFormId before it is compared with
            // each product type's form id.
            String billFormId = TmcBusinessBaseHelper.getBillFormId(((ListView) getView()).getBillFormId());
            for (ProductTypeEnum productType : this.getBizBillProductTypes()) {
                if (productType.getFormId().equals(billFormId)) {
                    String selectedBillNo = getSelectedBillNo();
                    if(EmptyUtil.isNoEmpty(selectedBillNo)){
                        openFeeBatchEdit(selectedBillNo);
                    }
                    // The method returns even when no bill number was obtained, so a matching bill
                    // type never opens the form without a bill; getSelectedBillNo has already
                    // shown the reason.
                    return;
                }
            }
            // Bill types not in the list open the form with a null bill number.
            openFeeBatchEdit(null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        if (CLOSECALLBACK_FEEBATCHINPUT.equals(actionId)) {
            Map<String, Boolean> returnData = (Map<String, Boolean>) args.getReturnData();
            // Only returned data whose OK entry is true shows the success notice and refreshes the
            // list.
            if (null != returnData && returnData.get("OK")) {
                this.getView().showSuccessNotification(ResManager.loadKDString("批量录入操作成功。", "BatchFeeInputList_0", "tmc-fbp-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    private void openFeeBatchEdit(String selectedBillNo){
        FormShowParameter parameter = new FormShowParameter();
        // The batch-input form always opens in add-new status.
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setFormId("cfm_feebathcinput");
        parameter.setCustomParam("billFormId", ((ListView) this.getView()).getBillFormId());
        parameter.setCustomParam("selectedRowBillNo", selectedBillNo);
        parameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_FEEBATCHINPUT));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    // 获取已选择的单据
    protected String getSelectedBillNo() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // An empty selection shows a tip and yields null.
        if (selectedRows.size() <= 0) {
            // 请选择要执行的数据。
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BatchFeeInputList_1", "tmc-fbp-formplugin", new Object[0]));
            return null;
        }
        // Several selected rows are accepted only when they all share one primary key, so two rows
        // of bill 5 pass, while rows of bills 5 and 6 are rejected.
        if (selectedRows.size() > 1) {
            long pkCount = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().count();
            if (pkCount > 1) {
                // 不支持批量操作，请重新选择数据。
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "BatchFeeInputList_2", "tmc-fbp-formplugin", new Object[0]));
                return null;
            }
        }
        // Only the first row's status is checked, which is enough because every row belongs to the
        // same bill at this point.
        if (!BillStatusEnum.AUDIT.getValue().equals(selectedRows.get(0).getBillStatus())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择已审核的数据。", "BatchFeeInputList_3", "tmc-fbp-formplugin", new Object[0]));
            return null;
        }
        // The credit limit list returns the row's number, and every other list returns its bill
        // number.
        if ("cfm_creditlimit".equals(TmcBusinessBaseHelper.getBillFormId(((ListView) this.getView()).getBillFormId()))) {
            return selectedRows.get(0).getNumber();
        } else {
            return selectedRows.get(0).getBillNo();
        }
    }

    /**
     * A new array is built on every call; its form ids are the bill types that require a selected
     * bill before the form opens.
     */
    private ProductTypeEnum[] getBizBillProductTypes() {
        return new ProductTypeEnum[]{ProductTypeEnum.LOANBILL_B_L,
                ProductTypeEnum.LOANBILL_E_L,
                ProductTypeEnum.LOANBILL_BOND,
                ProductTypeEnum.LC_ARRIVAL,
                ProductTypeEnum.LC_LETTER,
                ProductTypeEnum.LC_APPLY,
                ProductTypeEnum.LC_RECEIPT,
                ProductTypeEnum.LC_PRESENT,
                ProductTypeEnum.LC_FORFAIT,
                ProductTypeEnum.GM_LETTEROFGUARANTEE,
                ProductTypeEnum.GM_PLEDGEBILL,
                ProductTypeEnum.SCF_FIN_CREDIT,
                ProductTypeEnum.SCF_FIN_DEBTS,
                ProductTypeEnum.CFM_CREDITLIMIT,
                ProductTypeEnum.FL_LEASE_CONTRACT_BILL,
                ProductTypeEnum.GM_GUARANTEECONTRACT,
                ProductTypeEnum.GM_RECEIVELETTER};
    }
}
