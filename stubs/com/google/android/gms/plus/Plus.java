// Stand-in for Google+'s Plus (com.google.android.gms.plus): the API and scopes a GoogleApiClient is
// built with, PeopleApi (the current person) and AccountApi (account name, sign-out). Both read the
// account signed in through common.api.SignInActivity, and only while the client is connected
// (null otherwise).
package com.google.android.gms.plus;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.SignInActivity;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class People {
        private People() {
        }

        public Person getCurrentPerson(GoogleApiClient client) {
            Bundle account = account(client);
            if (account == null) {
                return null;
            }
            return new Person(account.getString("id"), account.getString("name"),
                    new Person.Image(account.getString("picture")));
        }
    }

    public static final class Account {
        private Account() {
        }

        public String getAccountName(GoogleApiClient client) {
            Bundle account = account(client);
            return account == null ? null : account.getString("email");
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            SignInActivity.clearAccount(client.getContext());
        }

        /**
         * Always answers status 0 (success) after clearing the stored account and disconnecting on
         * this device; the real call asks Google's servers to revoke the app's access.
         */
        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            SignInActivity.clearAccount(client.getContext());
            client.disconnect();
            return new PendingResult<Status>(new Status(0));
        }
    }

    private static Bundle account(GoogleApiClient client) {
        return client.isConnected() ? SignInActivity.getAccount(client.getContext()) : null;
    }
}
