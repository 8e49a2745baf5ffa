/*
 * Declares a crash flag that can be armed and then checked per test case.
 */
package oracle.goldengate.util;

public interface Testable {

    public void setReadyToCrash(boolean b);
    public boolean isReadyToCrash(int testC);
    
}
