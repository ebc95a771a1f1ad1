// Stand-in for the ad SDK's initialisation status, under the obfuscated name the app calls.
package m0;

public final class b {
}
