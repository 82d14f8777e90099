/*
 * Stand-in for the Getui push SDK's GTCmdMessage (com.igexin.sdk.message), the result of an SDK
 * command. The app only logs it.
 */
package com.igexin.sdk.message;

public class GTCmdMessage {
}
