// Stand-in for Firebase's RemoteMessage, a push message, which no registry here serves.
package com.google.firebase.messaging;

public class RemoteMessage {
}
