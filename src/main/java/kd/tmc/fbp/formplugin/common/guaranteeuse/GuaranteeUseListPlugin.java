/*
 * List plug-in for bills that use guarantee contracts. Before submit, unsubmit and unaudit it puts
 * the list's bill form id into the operation option as "formId". Before submit it also compares
 * each selected bill's guarantee usage with the available amounts of the guarantee contracts; if
 * any row exceeds, it cancels the submit and asks for confirmation. On Yes, confirmCallBack
 * invokes submit again with the afterConfirm variable, which makes the second pass skip the check.
 */
package kd.tmc.fbp.formplugin.common.guaranteeuse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class GuaranteeUseListPlugin extends AbstractTmcBillBaseList {
    /**
     * Its presence as an operation variable means the user already confirmed, so the amount check
     * is skipped.
     */
    public static final String AFTER_CONFIRM = "afterConfirm";
    /**
     * 信用担保额度确认标识，确认后随提交操作传递
     */
    private static final String AFTER_CREDIT_SURETY_AMT_CONFIRM = "after_credit_surety_amt_confirm";
    /**
     * Callback id tying the confirm dialog to confirmCallBack.
     */
    public static final String CONFIRM_GUARANTEE_AMOUNT = "confirm_guarantee_amount";

    public static final String GUARANTEE_NO = "guaranteeno";

    /**
     * 提交操作标识
     */
    public static final String OP_SUBMIT = "submit";

    /**
     * 撤销操作标识
     */
    public static final String OP_UN_SUBMIT = "unsubmit";

    /**
     * 反审核操作标识
     */
    public static final String OP_UN_AUDIT = "unaudit";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate op = (FormOperate) args.getSource();
        switch (op.getOperateKey()) {
            case OP_SUBMIT:
                // 将formId放入操作参数中
                op.getOption().setVariableValue("formId", ((ListView) getView()).getBillFormId());
                // Can cancel the submit; the option variables set above still travel with the
                // operation that is invoked again later.
                verifyGuaranteeContractAmt(args, op);
                break;
            case OP_UN_SUBMIT:
            case OP_UN_AUDIT:
                op.getOption().setVariableValue("formId", ((ListView) getView()).getBillFormId());
                break;
            default:
                break;
        }

    }

    /**
     * Checks guarantee usage and, when a row exceeds, cancels the operation and opens a confirm
     * dialog. It does nothing on the second pass, when afterConfirm is set.
     */
    private void verifyGuaranteeContractAmt(BeforeDoOperationEventArgs args, FormOperate op) {

        // 校验担保动用金额是否超出担保合同可用金额
        if (!op.getOption().getVariables().containsKey(AFTER_CONFIRM)) {
            // 获取所选行的id
            final List<Long> lgIds = getSelectedIdList();
            // Usage rows grouped by bill number in load order; a row's position in its list
            // becomes the row number shown in the message.
            final Map<String, List<DynamicObject>> billNoToGcUseMap = new HashMap<>(16);
            // gcIds and gDebtOrgIds are parallel lists, one element per usage row, passed together
            // to getGContractAvailableDutyAmt.
            final List<Long> gcIds = new ArrayList<>(8);
            final List<Long> gDebtOrgIds = new ArrayList<>(8);
            // Filled only for the two application forms; elsewhere lookups return null, and
            // queryTargetBillUseAmount returns zero without reading the bill.
            final Map<String, DynamicObject> billNoToBillMap = new HashMap<>(8);
            // 保函申请和合同申请的动用信息取自单据分录，其余单据取自担保动用记录
            if ("gm_letterofguaapply".equals(((ListView) getView()).getBillFormId()) ||
                    "cfm_contract_apply".equals(((ListView) getView()).getBillFormId())) {

                final DynamicObject[] bills = BusinessDataServiceHelper.load(
                        ((ListView) getView()).getBillFormId(),
                        String.join(",", "billno", "letterofguarantee", "org", "gcontract", "gamount", "gexchrate"),
                        new QFilter[]{new QFilter("id", "in", lgIds)});
                for (final DynamicObject bill : bills) {
                    billNoToBillMap.put(bill.getString("billno"), bill);
                    // Every loaded bill gets a list even without guarantee rows, so an empty list
                    // only produces no message lines.
                    billNoToGcUseMap.put(bill.getString("billno"), new ArrayList<>(8));
                    for (final DynamicObject gcUseBill : bill.getDynamicObjectCollection("entry_gcontract")) {
                        gcIds.add(gcUseBill.getDynamicObject("gcontract").getLong("id"));
                        // The bill's org stands as the debtor org for each of its rows.
                        gDebtOrgIds.add(bill.getDynamicObject("org").getLong("id"));
                        billNoToGcUseMap.get(bill.getString("billno")).add(gcUseBill);
                    }
                }

            } else {
                // Other bill types read gm_guaranteeuse records whose gsrcbillid is a selected id,
                // grouped by their source bill number.
                final DynamicObject[] gcUseBills = TmcDataServiceHelper.load(
                        "gm_guaranteeuse",
                        String.join(",", "gcontract", "gdebtorg", "gamount", "gexchrate", "gsrcbillid", "gsrcbillno"),
                        new QFilter[]{new QFilter("gsrcbillid", "in", lgIds)});
                for (final DynamicObject gcUse : gcUseBills) {
                    gcIds.add(gcUse.getDynamicObject("gcontract").getLong("id"));
                    gDebtOrgIds.add(gcUse.getLong("gdebtorg"));
                    billNoToGcUseMap.computeIfAbsent(gcUse.getString("gsrcbillno"), k -> new ArrayList<>(8));
                    billNoToGcUseMap.get(gcUse.getString("gsrcbillno")).add(gcUse);
                }
            }
            // Nothing to check, so the submit goes on unchanged.
            if (billNoToGcUseMap.size() == 0) {
                return;
            }
            final Map<Long, BigDecimal> availMap = GuaranteeUseHelper.getGContractAvailableDutyAmt(gcIds, gDebtOrgIds);
            final Map<String, List<String>> billNoToGContractNo = new HashMap<>(16);
            for (Map.Entry<String, List<DynamicObject>> entry : billNoToGcUseMap.entrySet()) {
                final List<DynamicObject> useList = entry.getValue();
                // 担保金额超出可用余额的分录行号
                final List<String> contractNoForTips = new ArrayList<>(10);
                // 遍历担保合同集合，比较担保合同可用余额和被担保量
                for (int i = 0; i < useList.size(); i++) {
                    final DynamicObject gcUse = useList.get(i);
                    final DynamicObject gc = gcUse.getDynamicObject("gcontract");
                    final Long gcId = gc.getLong("id");
                    final DynamicObject bill = billNoToBillMap.get(entry.getKey());
                    // For a letter-of-guarantee application, the amount its existing letter
                    // already holds on the same contract is added back, so it is not counted
                    // twice. Example: 500 available plus 200 held gives 700.
                    final BigDecimal amount = queryTargetBillUseAmount(gc, bill);
                    // 可用余额加回原保函已占用的金额
                    final BigDecimal availAmt = availMap.get(gcId) != null ? availMap.get(gcId).add(amount) : BigDecimal.ZERO.add(amount);
                    final BigDecimal gAmount = gcUse.getBigDecimal("gamount");
                    final BigDecimal exRate = gcUse.getBigDecimal("gexchrate");
                    // Usage is converted by gamount × gexchrate before comparing; 100 at rate 7.1
                    // gives 710, which exceeds 700, so the row is listed.
                    if (availAmt.compareTo(gAmount.multiply(exRate)) < 0) {
                        // Row numbers are 1-based in the message.
                        contractNoForTips.add(i + 1 + "");
                    }
                }
                if (!contractNoForTips.isEmpty()) {
                    billNoToGContractNo.put(entry.getKey(), contractNoForTips);
                }
            }
            if (billNoToGContractNo.size() == 0) {
                return;
            }
            final StringBuilder sb = new StringBuilder();
            for (final Map.Entry<String, List<String>> entry : billNoToGContractNo.entrySet()) {
                // One line per bill naming its bill number and offending rows; the closing
                // question is appended once after all lines.
                sb.append(String.format(ResManager
                                .loadResFormat("“%1$s”担保信息第%2$s行分录。", "GuaranteeUseListPlugin_1", "tmc-fbp-formplugin"),
                        entry.getKey(), String.join(",", entry.getValue())));

                sb.append('\n');
            }
            sb.append(ResManager.loadKDString("中的担保金额已经超出被担保金额，是否继续提交？", "GuaranteeUseListPlugin_0",
                    "tmc-fbp-formplugin"));

            getView().showConfirm(sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CONFIRM_GUARANTEE_AMOUNT, this));
            // The current submit is cancelled; it runs again only through confirmCallBack.
            args.setCancel(true);
        }
    }

    /**
     * Returns the audited guarantee-use record of the application's letter on this contract as
     * gdebtbalance × gexchrate, and zero for other forms, for applications without a letter, or
     * when no such record exists.
     */
    private BigDecimal queryTargetBillUseAmount(DynamicObject guaranteeContract, DynamicObject applyBill) {
        if ("gm_letterofguaapply".equals(((ListView) getView()).getBillFormId())) {
            final DynamicObject letterOfGuaranteeF7 = applyBill.getDynamicObject("letterofguarantee");
            if (letterOfGuaranteeF7 != null) {
                final DynamicObject sourceBillUse = QueryServiceHelper.queryOne("gm_guaranteeuse",
                        String.join(",", "gdebtbalance", "gexchrate"),
                        new QFilter[]{new QFilter("gsrcbillid", "=", letterOfGuaranteeF7.getPkValue())
                                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                                .and("gcontract", "=", guaranteeContract.getPkValue())});
                if (EmptyUtil.isNoEmpty(sourceBillUse)) {
                    return sourceBillUse.getBigDecimal("gdebtbalance")
                            .multiply(sourceBillUse.getBigDecimal("gexchrate"));
                }
            }
        }

        return BigDecimal.ZERO;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        // 担保金额超出时点击确认
        if (CONFIRM_GUARANTEE_AMOUNT.equals(callBackId)
                && (MessageBoxResult.Yes == messageBoxClosedEvent.getResult())) {
            final OperateOption option = OperateOption.create();
            option.setVariableValue(AFTER_CONFIRM, "1");
            // A credit-surety confirmation kept in the page cache is carried into the new option
            // once and then removed, so it does not leak into later submits.
            if (EmptyUtil.isNoEmpty(getPageCache().get(AFTER_CREDIT_SURETY_AMT_CONFIRM))) {
                option.setVariableValue(AFTER_CREDIT_SURETY_AMT_CONFIRM, "1");
                getPageCache().remove(AFTER_CREDIT_SURETY_AMT_CONFIRM);
            }
            // The repeated submit reaches beforeDoOperation again, which still sets formId but
            // skips the check because afterConfirm is present.
            this.getView().invokeOperation(OP_SUBMIT, option);

        }
    }
}
