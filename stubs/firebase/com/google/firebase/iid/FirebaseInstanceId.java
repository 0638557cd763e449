package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/** Stand-in for Firebase's instance id: the push token is made once and kept for the process. */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final InstanceIdResult result = new InstanceIdResult(UUID.randomUUID().toString());

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(result);
    }
}
