/*
 * Checks that the profit-centre field on a bill is mandatory only while the bill's company owns at
 * least one profit centre. Each case starts from company C1, which owns PC1, and C2, which owns
 * none; switching company is expected to flip the required flag and to clear the chosen centre
 * when the field becomes optional. It also checks that a bill form without the field tolerates the
 * company change, and that a failing profit-centre service leaves the field optional instead of
 * breaking the open.
 */
package kd.tmc.fbp.formplugin.bill;

import static kd.tmc.fbp.TestHost.id;
import static kd.tmc.fbp.TestHost.open;
import static kd.tmc.fbp.TestHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.TestHost;

class TmcBillProfitCenterEditPluginTest {

    private DynamicObject withCentres;
    private DynamicObject withoutCentres;

    @BeforeEach
    void declare() {
        // demo_plain is demo_bill without the profitcenter field, for the case where that control
        // is absent.
        TestHost.reset("bos_org number:String name:String",
                "bd_profitcenter number:String org:bos_org",
                "demo_bill bill=billno company:bos_org profitcenter:bd_profitcenter",
                "demo_plain bill=billno company:bos_org");
        withCentres = save("bos_org", "number", "C1");
        withoutCentres = save("bos_org", "number", "C2");
        save("bd_profitcenter", "number", "PC1", "org", id(withCentres));
    }

    private static boolean mustInput(FormView view) {
        return ((BasedataEdit) view.getControl("profitcenter")).isMustInput();
    }

    @Test
    void profitCentreFollowsTheCompany() {
        DynamicObject centre = save("bd_profitcenter", "number", "PC2", "org", id(withCentres));
        DynamicObject bill = save("demo_bill", "company", id(withCentres), "profitcenter", id(centre));
        FormView view = open("demo_bill", bill.getPkValue(), new TmcBillProfitCenterEditPlugin());
        assertTrue(mustInput(view));

        view.getModel().setValue("company", id(withoutCentres));
        assertFalse(mustInput(view));
        // Dropping to optional must also clear the PC2 chosen under C1.
        assertNull(view.getModel().getValue("profitcenter"));

        view.getModel().setValue("company", id(withCentres));
        assertTrue(mustInput(view));
    }

    @Test
    void billWithoutProfitCentreAndFailingServiceLeaveTheFieldOptional() {
        DynamicObject plain = save("demo_plain", "company", id(withCentres));
        FormView plainView = open("demo_plain", plain.getPkValue(), new TmcBillProfitCenterEditPlugin());
        plainView.getModel().setValue("company", id(withoutCentres));
        // With no control the plug-in must let the company change go through without failing.
        assertNull(plainView.getControl("profitcenter"));
        assertEquals(id(withoutCentres), ((DynamicObject) plainView.getModel().getValue("company")).getPkValue());

        String key = "bd.ProfitCenterService.enableProfitCenter";
        // register returns the handler it replaces, which finally puts back so later tests see a
        // working service.
        Function<Object[], Object> real = DispatchServiceHelper.register(key, p -> {
            throw new IllegalStateException("service down");
        });
        try {
            DynamicObject bill = save("demo_bill", "company", id(withCentres));
            // C1 has centres, so only the service failure can leave the field optional.
            assertFalse(mustInput(open("demo_bill", bill.getPkValue(), new TmcBillProfitCenterEditPlugin())));
        } finally {
            DispatchServiceHelper.register(key, real);
        }
    }
}
