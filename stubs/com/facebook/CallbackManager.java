// Stand-in for the Facebook SDK (a sign-in and social service): dialogs report to their callback directly.
package com.facebook;

public interface CallbackManager {
    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
