/*
 * Refuses to open a permission-controlled form or list that has no parent form, that is, one
 * opened directly by hyperlink, unless the unit_test system property is "tmc". preOpenForm runs
 * the check first and skips super when the open is cancelled. For lists, the bill form behind the
 * list decides. Entities whose permission control type is a function are always allowed.
 */
package kd.tmc.fbp.formplugin.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * TmcCheckAccess检测插件.
 *
 */
public class TmcCheckAccessFormPlugin extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        preOpenFormCheckAccess(e);
        // A cancelled open returns before super so the cancel message stands.
        if (e.isCancel()) {
            return;
        }
        super.preOpenForm(e);
    }

    /**
     * 检测前端打开form权限
     *
     * @param e e
     */
    private void preOpenFormCheckAccess(PreOpenFormEventArgs e) {
        if (!(e.getSource() instanceof FormShowParameter)) {
            return;
        }
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        String formId = formShowParameter.getFormId();
        // 列表界面,需要获取单据基础信息控制
        if (formShowParameter instanceof ListShowParameter) {
            // A list is checked against the bill form it shows, not against the list form.
            formId = ((ListShowParameter) formShowParameter).getBillFormId();
        }
        // 如果是功能实体跳过校验
        if (EntityMetadataCache.getPermissionControlType(formId).isControlFunction()) {
            return;
        }
        // 页面不是通过超链接打开不需要校验
        if (!isCanOpenPageByHyperlink() && isHyperlinkView(formShowParameter)) {
            e.setCancel(true);
            String message = ResManager.loadKDString("不允许通过超链接直接打开页面。", "TmcCheckAccessFormPlugin_0", "tmc-fbp-formplugin", new Object[0]);
            e.setCancelMessage(message);
        }
    }

    private boolean isHyperlinkView(FormShowParameter formShowParameter) {
        // A null parameter or a missing parent form id counts as a direct hyperlink open.
        return formShowParameter == null || EmptyUtil.isEmpty(formShowParameter.getParentFormId());
    }

    private boolean isCanOpenPageByHyperlink() {
        String property = System.getProperty("unit_test");
        // Only the exact value "tmc" allows hyperlink opens.
        return EmptyUtil.isNoEmpty(property) && "tmc".equals(property);
    }
}
