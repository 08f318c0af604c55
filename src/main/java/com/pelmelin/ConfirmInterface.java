/*
 * Callback for a yes-or-no choice: one method per answer.
 */
package com.pelmelin;

public interface ConfirmInterface {

    void yes();
    void no();

}
