/*
 * Wraps calls to BluetoothDevice pairing methods that are looked up by name through reflection and
 * invoked on a given device, and combines them into one pairing sequence. Each wrapper casts the
 * invoked result to Boolean and passes lookup or invocation exceptions to its caller, except
 * setPin, which catches them. pair runs setPin, setPairingConfirmation, createBond and
 * cancelPairingUserInput in that order, removing any existing bond first. printAllInform only logs
 * a class's public methods and fields.
 */
package com.realsil.android.keepband.utility;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ClsUtils {

  public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice)
      throws Exception {
    // getMethod finds a public method by name, including inherited ones; if none exists,
    // NoSuchMethodException reaches the caller.
    Method createBondMethod = btClass.getMethod("createBond");
    Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
    return returnValue.booleanValue();
  }

  public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice)
      throws Exception {
    Method removeBondMethod = btClass.getMethod("removeBond");
    Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
    return returnValue.booleanValue();
  }

  public static boolean cancelPairingUserInput(Class<?> btClass, BluetoothDevice device)
      throws Exception {
    Method cancelPairingUserInputMethod = btClass.getMethod("cancelPairingUserInput");
    Boolean returnValue = (Boolean) cancelPairingUserInputMethod.invoke(device);
    return returnValue.booleanValue();
  }

  public static boolean setPairingConfirmation(Class<? extends BluetoothDevice> btDeviceClass, BluetoothDevice device,
      boolean confirm) throws Exception {
    // getDeclaredMethod searches only the exact class passed in, not its superclasses, so this
    // lookup depends on the runtime class given.
    Method setPairingConfirmationMethod = btDeviceClass.getDeclaredMethod("setPairingConfirmation", Boolean.TYPE);
    Boolean returnValue = (Boolean) setPairingConfirmationMethod.invoke(device, confirm);
    return returnValue.booleanValue();
  }

  /**
   * Catches every exception it raises and returns true in every case, so the result does not say
   * whether the PIN was set; a null str fails inside the try and still returns true.
   */
  public static boolean setPin(Class btClass, BluetoothDevice btDevice, String str) throws Exception {
    try {
      Method setPinMethod = btClass.getDeclaredMethod("setPin", new Class[]{
          byte[].class
      });
      Log.e("returnValue", "" + (Boolean) setPinMethod.invoke(btDevice, new Object[]{
          str.getBytes()
      }));
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Returns false only when one of the reflective calls throws, and the steps after the failing
   * one are skipped. The boolean results of the calls are ignored, so true means no exception, not
   * that pairing succeeded.
   */
  public static boolean pair(BluetoothDevice device, String PIN) {
    boolean result = true;
    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
      try {
        setPin(device.getClass(), device, PIN); // 手机和蓝牙采集器配对
        ClsUtils.setPairingConfirmation(device.getClass(), device, true);

        ClsUtils.createBond(device.getClass(), device);
        ClsUtils.cancelPairingUserInput(device.getClass(), device);

      } catch (Exception e) {
        e.printStackTrace();
        result = false;
      }
    } else {
      try {
        // Already bonded devices are unbonded first, then go through the same sequence as the
        // unbonded branch.
        ClsUtils.removeBond(device.getClass(), device);
        setPin(device.getClass(), device, PIN); // 手机和蓝牙采集器配对
        ClsUtils.setPairingConfirmation(device.getClass(), device, true);

        ClsUtils.createBond(device.getClass(), device);
        ClsUtils.cancelPairingUserInput(device.getClass(), device);
      } catch (Exception e) {
        e.printStackTrace();
        result = false;
      }
    }
    return result;
  }

  /**
   * 打印所有函数
   */
  public static void printAllInform(Class<?> cl) {
    try {
      // 取得所有方法
      Method[] method = cl.getMethods();

      for (int i = 0; i < method.length; i++) {
        Log.e("method name", method[i].getName());
      }
      // 取得所有公共字段
      Field[] field = cl.getFields();
      for (int j = 0; j < field.length; j++) {
        Log.e("Field name", field[j].getName());
      }
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
}
