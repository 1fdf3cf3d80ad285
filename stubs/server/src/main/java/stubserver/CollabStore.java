// Part of the stand-in server (stubs/server): stands in for what the collaboration server's back office
// holds besides COSS signing: departments, student accounts and authorizations.
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * In memory: department users (COSS users by department), student accounts with their passwords
 * and access tokens, authorizations a student asks of a department user, and the SMS codes sent by
 * checkMobileAndGenSMSCode. An authorization is granted with a certificate of its own, issued by the
 * test CA to the authorizer and valid to its end time, whose key the server signs with on the
 * authorizer's behalf. Tests fill it with addDepartmentUser, addStudent, login, authorize and grant.
 */
public class CollabStore {

    public static class Student {
        public final String id = CossStore.newId("S");
        public final String name, mobile, department;
        public String password;

        Student(String name, String mobile, String password, String department) {
            this.name = name;
            this.mobile = mobile;
            this.password = password;
            this.department = department;
        }
    }

    /** Asked (APPLY), then granted (AUTHORIZE) with its key; EXPIRED once its end time has passed. */
    public static class Authorization {
        public final String businessId = CossStore.newId("B");
        public final Student authorizee;
        public final CossStore.User authorizer;
        public Date endTime;
        /** Set by grant: the authorization's certificate and key. */
        public ServerKey key;
        /** The sign jobs signed under it. */
        public final List<String> signedJobs = new ArrayList<>();

        Authorization(Student authorizee, CossStore.User authorizer, Date endTime) {
            this.authorizee = authorizee;
            this.authorizer = authorizer;
            this.endTime = endTime;
        }

        public String status() {
            return key == null ? "APPLY" : endTime.getTime() <= System.currentTimeMillis() ? "EXPIRED" : "AUTHORIZE";
        }
    }

    private static final SecureRandom random = new SecureRandom();

    public final Map<String, List<CossStore.User>> departments = new HashMap<>();
    public final Map<String, Student> students = new HashMap<>();
    public final List<Authorization> authorizations = new ArrayList<>();
    /** The SMS codes sent, by mobile, oldest first. */
    public final Map<String, List<String>> sms = new HashMap<>();
    public long tokenLifetimeMillis = 30 * 60 * 1000;
    /** The longest an authorization or an auto-sign may run from now (the service's authorizeExpire, autoSignExpire). */
    public long authorizeExpireSeconds = 30L * 24 * 3600, autoSignExpireSeconds = 30L * 24 * 3600;

    private final Map<String, Student> tokens = new HashMap<>();
    /** When each token was issued; it runs for tokenLifetimeMillis as that stands when it is used. */
    private final Map<String, Long> tokenIssued = new HashMap<>();
    private final TestCa ca;

    public CollabStore(TestCa ca) {
        this.ca = ca;
    }

    public synchronized void addDepartmentUser(String department, CossStore.User user) {
        departments.computeIfAbsent(department, name -> new ArrayList<>()).add(user);
    }

    public synchronized Student addStudent(String name, String mobile, String password, String department) {
        Student student = new Student(name, mobile, password, department);
        students.put(student.id, student);
        return student;
    }

    /**
     * @return a fresh access token, or null for a wrong mobile or password
     */
    public synchronized String login(String mobile, String password) {
        for (Student student : students.values()) {
            if (student.mobile.equals(mobile) && student.password.equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, student);
                tokenIssued.put(token, System.currentTimeMillis());
                return token;
            }
        }
        return null;
    }

    /**
     * @return the token's student, or null for an unknown or expired token
     */
    synchronized Student studentByToken(String token) {
        Long issued = tokenIssued.get(token);
        return issued == null || issued + tokenLifetimeMillis <= System.currentTimeMillis() ? null : tokens.get(token);
    }

    /**
     * An authorization asked by the student, waiting for the authorizer to grant it.
     */
    public synchronized Authorization ask(Student authorizee, CossStore.User authorizer, Date endTime) {
        Authorization authorization = new Authorization(authorizee, authorizer, endTime);
        authorizations.add(authorization);
        return authorization;
    }

    /**
     * The authorizer grants it: its certificate is issued, valid to the end time.
     */
    public synchronized Authorization grant(Authorization authorization) throws Exception {
        authorization.key = new ServerKey(ca, authorization.authorizer.name, authorization.endTime);
        return authorization;
    }

    /**
     * A granted authorization, as a back office would hold one.
     */
    public Authorization authorize(Student authorizee, CossStore.User authorizer, Date endTime) throws Exception {
        return grant(ask(authorizee, authorizer, endTime));
    }

    synchronized String sendSms(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        sms.computeIfAbsent(mobile, key -> new ArrayList<>()).add(code);
        return code;
    }

    /**
     * @return the last SMS code sent to the mobile, or null
     */
    public synchronized String lastSms(String mobile) {
        List<String> sent = sms.get(mobile);
        return sent == null ? null : sent.get(sent.size() - 1);
    }
}
