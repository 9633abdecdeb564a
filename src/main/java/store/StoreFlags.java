package store;

/**
 * Which store services this build uses for push: Huawei's PushKit, RuStore's push. Both off in
 * this build.
 */
public final class StoreFlags {
   public static boolean pushKit = false;
   public static boolean ruStorePush = false;
}
