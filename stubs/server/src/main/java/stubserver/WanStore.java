// Part of the stand-in server (stubs/server): stands in for what the WAN service's back office holds:
// accounts signed in by mobile, and the H5 pages' sign jobs.
package stubserver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * In memory: accounts by mobile (each bound to its Signet user by /user/active), their access
 * tokens, and the H5 sign ids, each naming a Signet sign job of the account. Users, activation
 * codes and certificates are the Signet store's. Tests fill it with login and addH5Job.
 */
public class WanStore {

    public static class Account {
        public final String mobile;
        /** The Signet user bound to the account by /user/active. */
        public String msspId;

        Account(String mobile) {
            this.mobile = mobile;
        }
    }

    /** An H5 page's sign id for a Signet sign job, and the signature sent back once signed. */
    public static class H5Job {
        public final String signId = "H" + SignetStore.newId();
        public final Account account;
        public final SignetStore.SignJob job;
        public String signResult;

        H5Job(Account account, SignetStore.SignJob job) {
            this.account = account;
            this.job = job;
        }
    }

    public final Map<String, Account> accounts = new HashMap<>();
    public final Map<String, H5Job> h5Jobs = new HashMap<>();
    public long tokenLifetimeMillis = 30 * 60 * 1000;

    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();

    /**
     * The one-key login: the mobile's account (opened on first login) gets a fresh access token.
     */
    public synchronized String login(String mobile) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, accounts.computeIfAbsent(mobile, Account::new));
        tokenExpiry.put(token, System.currentTimeMillis() + tokenLifetimeMillis);
        return token;
    }

    /**
     * @return the token's account, or null for an unknown or expired token
     */
    synchronized Account accountByToken(String token) {
        Long expiry = tokenExpiry.get(token);
        return expiry == null || expiry <= System.currentTimeMillis() ? null : tokens.get(token);
    }

    public synchronized H5Job addH5Job(String mobile, SignetStore.SignJob job) {
        H5Job h5Job = new H5Job(accounts.computeIfAbsent(mobile, Account::new), job);
        h5Jobs.put(h5Job.signId, h5Job);
        return h5Job;
    }
}
