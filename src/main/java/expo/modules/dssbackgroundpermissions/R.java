package expo.modules.dssbackgroundpermissions;

public final class R {
  private R() {
  }
}
