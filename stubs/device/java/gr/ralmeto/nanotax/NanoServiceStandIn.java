/*
 * Stand-in for the fiscal signing service of the app gr.ralmeto.nanotax, which is not here: the
 * INanoService binder that app serves to the action gr.ralmeto.nanotax.NanoService. It signs
 * receipts (a running receipt number and a SHA-256 digest of number, date and amount) and keeps the
 * reckoning since the last Z report: a Z report gives its number, the receipts, their total and the
 * X reports taken meanwhile, then starts a new period; an X report is counted without closing it.
 * Bad input is answered "ERR;...".
 */
package gr.ralmeto.nanotax;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.HexFormat;

public class NanoServiceStandIn extends INanoService.Stub {
    private int receipts;
    private int zNumber = 1;
    private int signed;
    private int xReports;
    private BigDecimal total = BigDecimal.ZERO;

    /** Makes Robolectric bind this binder for the intent the app's clients send. */
    public void bindTo(Application app) {
        Intent intent = new Intent("gr.ralmeto.nanotax.NanoService").setPackage("gr.ralmeto.nanotax");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("gr.ralmeto.nanotax", "gr.ralmeto.nanotax.NanoService"), this);
    }

    /** Signs a receipt of date "yyyy-MM-dd" and a non-negative amount with at most 2 decimals. */
    @Override
    public synchronized String getSign(String date, String amount) {
        BigDecimal value;
        try {
            LocalDate.parse(date);
        } catch (RuntimeException e) {
            return "ERR;Invalid date " + date;
        }
        try {
            value = new BigDecimal(amount);
        } catch (RuntimeException e) {
            return "ERR;Invalid amount " + amount;
        }
        if (value.signum() < 0 || value.scale() > 2) return "ERR;Invalid amount " + amount;

        receipts++;
        signed++;
        total = total.add(value);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((receipts + ";" + date + ";" + value.setScale(2)).getBytes(StandardCharsets.UTF_8));
            return receipts + ";" + HexFormat.of().withUpperCase().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            return "ERR;" + e.getMessage();
        }
    }

    @Override
    public synchronized String zReport() {
        String report = "Z;" + zNumber + ";" + signed + ";" + total.setScale(2) + ";" + xReports;
        zNumber++;
        signed = 0;
        xReports = 0;
        total = BigDecimal.ZERO;
        return report;
    }

    /** The forced Z report (no 24-hour wait) closes the period the same way. */
    @Override
    public String ZReportForce24hPass() {
        return zReport();
    }

    @Override
    public synchronized void xReport() {
        xReports++;
    }
}
