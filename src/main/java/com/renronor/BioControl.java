/*
 * Background thread that checks BioApplet.m_ExecuteAction every 500 ms and, when the flag is set,
 * clears it and runs TotvsBioAction here, so started requests run one at a time, off the caller's
 * thread.
 */
package com.renronor;

public class BioControl extends Thread {

    public BioControl(String sName) {
        super(sName);
    }

    public void run() {
        int iCt = 0;
        try {
            do {
                if (BioApplet.m_ExecuteAction) {
                    BioApplet.m_ExecuteAction = false;
                    BioApplet.TotvsBioAction();
                }

                try {
                    Thread.sleep(500);
                    if (BioApplet.m_bDebug && 0 == iCt++) {
                        System.out.println(this.getName() + ", Sleeping Thread started");
                    }
                } catch (Exception ex) {
                    // An interrupt from BioApplet.destroy makes sleep throw, and this return ends
                    // the thread.
                    return;
                }
            } while (true);

        } catch (Exception ex) {
            BioApplet.tratarExecao(ex);
        }
    }
}
