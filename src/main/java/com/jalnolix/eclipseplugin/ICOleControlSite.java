/*
 * Hosts an OLE control in an SWT composite and adds its own IOleControlSite and IDispatch COM
 * objects, so the hosted control's focus, accelerator and property requests reach this class.
 * createCOMInterfaces builds the two objects, QueryInterface hands out their addresses, and
 * disposeCOMInterfaces frees them. Focus listeners, added only on certain SWT win32 fragments,
 * UI-activate or deactivate the control. OnTranslateAccelerator runs the workbench command bound
 * to Ctrl+S, and Invoke answers property reads by writing VARIANTs into native memory. SWT
 * internals whose signatures differ between 32-bit and 64-bit are reached through reflection, with
 * is64bitPlatform choosing the variant.
 */
package com.jalnolix.eclipseplugin;

import java.lang.reflect.Method;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.CommandException;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.COMObject;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.win32.MSG;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

public class ICOleControlSite extends OleControlSite
{
  /**
   * Both COM objects are built in createCOMInterfaces, returned by QueryInterface, and disposed
   * and set to null in disposeCOMInterfaces.
   */
  private COMObject myIOleControlSite;
  private COMObject myIDispatch;

  /* Handle to the plugin */
  private ICPlugin m_myPlugin;

  /**
   * Creates the control site for the given OLE program id.
   */
  public ICOleControlSite(Composite parent, int style, String progId, ICPlugin aMyPlugin)
  {
    super(parent, style, progId);
    // Kept for OnTranslateAccelerator, which asks it for the running Eclipse version.
    m_myPlugin = aMyPlugin;

    // Routes the three registered event types to their handlers; it is assigned before any
    // addListener call so that the same instance can later be removed.
    listener = new Listener()
    {
      public void handleEvent(Event e)
      {
        switch (e.type) {
        case SWT.Dispose:
          onDispose(e);
          break;
        case SWT.FocusIn:
          onFocusIn(e);
          break;
        case SWT.FocusOut:
          onFocusOut(e);
          break;
        }
      }
    };

    // Only for SWT win32 x86 from 3.4.1 on or SWT win32 x86_64 from 3.5.0 on
    if (ICPlugin.IsEclipseVersionGE_Static("org.eclipse.swt.win32.win32.x86", 3, 4, 1) || ICPlugin.IsEclipseVersionGE_Static("org.eclipse.swt.win32.win32.x86_64", 3, 5, 0))
    {
      // When neither fragment matches, none of the three registrations happens and the focus
      // handlers below never run.
      addListener(SWT.Dispose, listener);

      addListener(SWT.FocusIn, listener);

      addListener(SWT.FocusOut, listener);
    }
  }

  /**
   * Stored so onDispose can remove exactly the instance that was added.
   */
  private Listener listener;

  private void onDispose(Event e)
  {
    // Removes all three registrations that the constructor added.
    removeListener(SWT.Dispose, listener);
    removeListener(SWT.FocusIn, listener);
    removeListener(SWT.FocusOut, listener);
  }

  /*
   * Ensure that when the browser takes focus,
   * it gets keyboard focus as well.
   */
  void onFocusIn(Event e)
  {
    // objIOleInPlaceObject is inherited from the base site; while it is null there is no in-place
    // object to activate.
    if (objIOleInPlaceObject == null)
      return;
    // UI-activates the control first; only if the site itself still lacks focus does
    // REFL_onFocusIn hand keyboard focus to the control's own window.
    doVerb(OLE.OLEIVERB_UIACTIVATE);

    if (isFocusControl())
      return;

    REFL_onFocusIn();
  }

  /**
   * Tell the web page when the user clicks away from it.
   */
  void onFocusOut(Event e)
  {
    // Without an in-place object there is nothing to deactivate, so the call is skipped.
    if (objIOleInPlaceObject != null)
      objIOleInPlaceObject.UIDeactivate();
  }

  static final String SHELL_PROG_ID = "Shell.Explorer";
  
  /**
   * On Eclipse 3.4.1 or later this returns SHELL_PROG_ID whatever progId was passed to the
   * constructor; earlier versions get the base class's answer.
   */
  public String getProgramID()
  {
    // From Eclipse 3.4.1 on, the Shell.Explorer prog ID is reported
    if (ICPlugin.IsEclipseVersionGE_Static(3, 4, 1))
      return SHELL_PROG_ID;
    else
      return super.getProgramID();
  }
  
  protected void createCOMInterfaces () { 
    // The base interfaces are created first, and the two objects below are then added alongside
    // them.
    super.createCOMInterfaces();
    
    /* IOleControlSite */

    int[] IOleControlSite_VTBL = new int[10];
    IOleControlSite_VTBL[0] = 2;
    IOleControlSite_VTBL[4] = 1;
    IOleControlSite_VTBL[5] = 1;
    IOleControlSite_VTBL[6] = 3;
    IOleControlSite_VTBL[7] = 2;
    IOleControlSite_VTBL[8] = 1;
    // Each array index is a vtable slot and each value is that slot's argument count, matching the
    // overrides: slot 7 passes two arguments (pMsg, keyModifiers) and slot 8 passes one. Slots 0
    // to 2 are the IUnknown methods.
    myIOleControlSite = new COMObject(IOleControlSite_VTBL){
      public int method0(int[] args) {return QueryInterface(args[0], args[1]);}
      public int method1(int[] args) {return AddRef();}
      public int method2(int[] args) {return Release();}
      public int method7(int[] args) {return OnTranslateAccelerator(args[0], args[1]);}
      public int method8(int[] args) {return OnFocus(args[0]);}
    };
    
    /* IDispatch */

    int[] IDispatch_VTBL = new int[7];
    IDispatch_VTBL[0] = 2;
    IDispatch_VTBL[3] = 1;
    IDispatch_VTBL[4] = 3;
    IDispatch_VTBL[5] = 5;
    IDispatch_VTBL[6] = 8;
    // Slot 6 carries eight arguments, which are forwarded unchanged to Invoke in the same order.
    myIDispatch = new COMObject(IDispatch_VTBL){
      public int method0(int[] args) {return QueryInterface(args[0], args[1]);}
      public int method1(int[] args) {return AddRef();}
      public int method2(int[] args) {return Release();}
      public int method6(int[] args) {return Invoke(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]);}
    };
  }

  protected void disposeCOMInterfaces () {
    // The null checks and resets mean a repeated call skips objects that were already disposed.
    super.disposeCOMInterfaces();
    if (myIOleControlSite != null) myIOleControlSite.dispose();
    myIOleControlSite = null;
    if (myIDispatch != null) myIDispatch.dispose();
    myIDispatch = null;
  }

  /**
   * Null pointers give E_INVALIDARG. The GUID is copied out of native memory and compared. A match
   * writes that object's address into ppvObject and calls AddRef, because the caller now holds a
   * reference. Any other interface falls through to the base class.
   */
  protected int QueryInterface (int riid, int /*long*/ ppvObject) {
    if (riid == 0 || ppvObject == 0) return COM.E_INVALIDARG;
    GUID guid = new GUID();
    COM.MoveMemory(guid, riid, GUID.sizeof);
    if (COM.IsEqualGUID(guid, COM.IIDIOleControlSite)) {
      REFL_MoveMemory(ppvObject, REFL_getAddress(myIOleControlSite));
      AddRef();
      return COM.S_OK;
    }
    if (COM.IsEqualGUID(guid, COM.IIDIDispatch)) {
      REFL_MoveMemory(ppvObject, REFL_getAddress(myIDispatch));
      AddRef();
      return COM.S_OK;
    }
    return super.QueryInterface(riid, ppvObject);
  }

  final int OnFocus(int fGotFocus)
  {
    // The focus flag is ignored and success is always reported.
    return COM.S_OK;
  }

  final int OnTranslateAccelerator(int pMsg, int keyModifiers)
  {
    // The accelerator logic lives in a separate inner class and is only instantiated on 3.1 or
    // later. Older versions get E_NOTIMPL, so the site handles no key.
    if (m_myPlugin.IsEclipseVersionGE(3, 1, 0))
    {
      return new OnTranslateAcceleratorEclipse31().run(pMsg, keyModifiers);
    }
    else
    {
      return COM.E_NOTIMPL;
    }
  }

  /**
   * This class is isolated from the base class so that older Eclipse version (pre 3.1) can load this plugin.
   */
  private class OnTranslateAcceleratorEclipse31
  {
    /**
     * Only Ctrl+S is considered. Its key sequence must perfectly match a binding whose command is
     * defined, handled and enabled; then the command runs and S_OK is returned. Every other path
     * returns E_NOTIMPL, including a CommandException. For example, Ctrl+S bound to Save runs
     * Save, while plain S returns E_NOTIMPL.
     */
    private int run(int /* long */pMsg, int keyModifiers)
    {
      MSG msg = new MSG();

      // Copies the native MSG into a Java struct so that wParam can be read.
      COM.MoveMemory(msg, pMsg, MSG.sizeof);

      if (keyModifiers == 2 && // Ctrl Modifier
        msg.wParam == 'S')     // S key
      {
        KeySequence keySequence = KeySequence.getInstance(KeyStroke.getInstance(SWT.CTRL, msg.wParam));
        IBindingService bindingService = PlatformUI.getWorkbench().getAdapter(IBindingService.class);
        // getPerfectMatch is only called after isPerfectMatch confirms that a single binding
        // exists.
        if (bindingService.isPerfectMatch(keySequence))
        {
          Binding binding = bindingService.getPerfectMatch(keySequence);
          try
          {
            ParameterizedCommand parameterizedCommand = binding.getParameterizedCommand();
            Command command = parameterizedCommand.getCommand();
            boolean commandDefined = command.isDefined();
            boolean commandHandled = command.isHandled();
            boolean commandEnabled = command.isEnabled();
            if (commandDefined && commandHandled && commandEnabled)
            {
              // Executes with no triggering event and no evaluation context.
              parameterizedCommand.execute(null /* event */, null /* evaluationContext */);

              return COM.S_OK;
            }
          }
          catch (CommandException e)
          {
          }
        }
      }
      return COM.E_NOTIMPL;
    }
  }

  /**
   * Only property reads are served: the flags are masked to their low 16 bits and a result pointer
   * is required. A site property is written as a VARIANT, with the type at offset 0 and the value
   * at offset 8. For example, VT_I4 with value 5 writes the type short, then int 5 at pVarResult +
   * 8, and returns S_OK.
   */
  protected int Invoke(int /* long */dispIdMember, int /* long */riid, int /* long */lcid, int /* long */dwFlags, int /* long */ pDispParams, int /* long */ pVarResult, int /* long */ pExcepInfo, int /* long */ pArgErr) {

    //-- only support DISPATCH_PROPERTYGET

    dwFlags &= 0x0000FFFF;
    if (pVarResult != 0 && dwFlags == COM.DISPATCH_PROPERTYGET) {
      // getSiteProperty is inherited and returns null when no property is set for that id; that
      // case falls to the ambient handling below.
      Variant result = getSiteProperty(dispIdMember);
      if (result != null) {
        if (pVarResult != 0) {
          short type = result.getType();
          switch (type) {
            case COM.VT_I2:
              // 2 bytes of vt, 6 bytes of pad, 8 bytes of data
              COM.MoveMemory(pVarResult, new short[]{type}, 2);
              COM.MoveMemory(pVarResult + 8, new short[]{result.getShort()}, 2);
              break;
            case COM.VT_I4:
              // 2 bytes of vt, 6 bytes of pad, 8 bytes of data
              COM.MoveMemory(pVarResult, new short[]{type}, 2);
              COM.MoveMemory(pVarResult + 8, new int[]{result.getInt()}, 4);
              break;
            case COM.VT_R4:
              // 2 bytes of vt, 6 bytes of pad, 8 bytes of data
              COM.MoveMemory(pVarResult, new short[]{type}, 2);
              COM.MoveMemory(pVarResult + 8, new float[]{result.getFloat()}, 4);
              break;
            case COM.VT_BSTR:
              // 2 bytes of vt, 6 bytes of pad, 8 bytes of data
              COM.MoveMemory(pVarResult,new short[]{type}, 2);
              // A terminating NUL is appended before the characters are passed to SysAllocString.
              // The resulting string pointer is stored at offset 8.
              char[] data = (result.getString() + '\0').toCharArray();
              REFL_MoveMemory(pVarResult + 8, REFL_SysAllocString(data));
              break;
            case COM.VT_DISPATCH: {
              // 2 bytes of vt, 6 bytes of pad, 8 bytes of data
              result.getDispatch().AddRef();
              COM.MoveMemory(pVarResult,new short[]{type}, 2);
              REFL_MoveMemory(pVarResult + 8, REFL_getAddress(result.getDispatch()));
              break;
            }
            case COM.VT_BOOL:
              // 2 bytes of vt, 6 bytes of pad, 8 bytes of data
              COM.MoveMemory(pVarResult, new short[]{type}, 2);
              // True is written as 0xffff in the two data bytes, and false as zero.
              COM.MoveMemory(pVarResult + 8, new int[]{(result.getBoolean() ? 0xffff : 0x0)}, 2);
              break;
            case COM.VT_UNKNOWN:
              // 2 bytes of vt, 6 bytes of pad, 8 bytes of data
              result.getUnknown().AddRef();
              COM.MoveMemory(pVarResult, new short[]{type}, 2);
              REFL_MoveMemory(pVarResult + 8, REFL_getAddress(result.getUnknown()));
              break;
            // The value is written nowhere, yet the method still returns S_OK.
            case COM.VT_EMPTY:
              break;
            default:
              // Any other variant type raises an SWT error instead of returning a COM code.
              OLE.error(SWT.ERROR_NOT_IMPLEMENTED);
          }
        }
        return COM.S_OK;
      } else {
        // ambient property ids
        switch (dispIdMember) {
          // For these ambient ids, the first four bytes of each non-null out pointer are zeroed
          // and E_NOTIMPL is returned.
          case COM.DISPID_AMBIENT_SILENT:
          case COM.DISPID_AMBIENT_OFFLINEIFNOTCONNECTED:
          case COM.DISPID_AMBIENT_MESSAGEREFLECT:
          case COM.DISPID_AMBIENT_LOCALEID:
          case COM.DISPID_AMBIENT_FORECOLOR:
          case COM.DISPID_AMBIENT_FONT:
          case COM.DISPID_AMBIENT_BACKCOLOR:
            if (pVarResult != 0) COM.MoveMemory(pVarResult, new int[1], 4);
            if (pExcepInfo != 0) COM.MoveMemory(pExcepInfo, new int[1], 4);
            if (pArgErr != 0)    COM.MoveMemory(pArgErr, new int[1], 4);
            return COM.E_NOTIMPL;
          // For these ambient ids the out pointers are cleared the same way, but S_FALSE is
          // returned.
          case COM.DISPID_AMBIENT_SUPPORTSMNEMONICS:
          case COM.DISPID_AMBIENT_SHOWHATCHING:
          case COM.DISPID_AMBIENT_SHOWGRABHANDLES:
            if (pVarResult != 0) COM.MoveMemory(pVarResult, new int[1], 4);
            if (pExcepInfo != 0) COM.MoveMemory(pExcepInfo, new int[1], 4);
            if (pArgErr != 0)    COM.MoveMemory(pArgErr, new int[1], 4);
            return COM.S_FALSE;
          default:
            // Ids with neither a site property nor a listed ambient meaning are reported as not
            // found.
            if (pVarResult != 0) COM.MoveMemory(pVarResult, new int[1], 4);
            if (pExcepInfo != 0) COM.MoveMemory(pExcepInfo, new int[1], 4);
            if (pArgErr != 0)    COM.MoveMemory(pArgErr, new int[1], 4);
            return COM.DISP_E_MEMBERNOTFOUND;
        }
      }
    }
    // This path is reached for non-property-get calls or a null pVarResult. pVarResult is left
    // untouched here.
    if (pExcepInfo != 0) COM.MoveMemory(pExcepInfo, new int[1], 4);
    if (pArgErr != 0)    COM.MoveMemory(pArgErr, new int[1], 4);
    return COM.DISP_E_MEMBERNOTFOUND;
  }
  
  /**
   * IOleWindow.GetWindow and OS.SetFocus take long handles on 64-bit and int handles on 32-bit.
   * Looking them up by name lets one class run on either platform. A zero handle stops early, and
   * any reflection failure is swallowed, leaving focus where it was.
   */
  private void REFL_onFocusIn()
  {
    try
    {
      Class ioleWindowClass = Class.forName("org.eclipse.swt.internal.ole.win32.IOleWindow");
      
      if (is64bitPlatform())
      {
        Method getWindowMethod = ioleWindowClass.getDeclaredMethod("GetWindow",new Class[] { long[].class });
        
        // GetWindow stores the window handle in phwnd
        long[] phwnd = new long[1];
        getWindowMethod.invoke(objIOleInPlaceObject, new Object[] { phwnd });

        if (phwnd[0] == 0)
          return;
        
        Class osClass = Class.forName("org.eclipse.swt.internal.win32.OS");
        Method setFocusMethod = osClass.getDeclaredMethod("SetFocus",new Class[] { long.class } );
        // SetFocus is static, so Method.invoke ignores the OS.class receiver.
        setFocusMethod.invoke(OS.class, new Object[] { phwnd[0] });
      }
      else
      {
        Method getWindowMethod = ioleWindowClass.getDeclaredMethod("GetWindow",new Class[] { int[].class });
        
        // GetWindow stores the window handle in phwnd
        int[] phwnd = new int[1];
        getWindowMethod.invoke(objIOleInPlaceObject, new Object[] { phwnd });

        if (phwnd[0] == 0)
          return;
        
        Class osClass = Class.forName("org.eclipse.swt.internal.win32.OS");
        Method setFocusMethod = osClass.getDeclaredMethod("SetFocus",new Class[] { int.class } );
        setFocusMethod.invoke(OS.class, new Object[] { phwnd[0] });
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * This returns the address as an Integer or Long, as the platform's getAddress gives it. It
   * returns null for types other than Variant, COMObject and IUnknown (IDispatch), or on any
   * reflection failure.
   */
  private Object REFL_getAddress(Object invokeObj)
  {
    try
    {
      Class requestedClass = null;
      
      // The checks run in order and a later match overwrites an earlier one. The chosen class must
      // be the one that declares getAddress, because getDeclaredMethod does not search
      // superclasses.
      if (invokeObj instanceof org.eclipse.swt.ole.win32.Variant)
      {
        requestedClass = Class.forName("org.eclipse.swt.ole.win32.Variant");
      }
      
      if (invokeObj instanceof COMObject)
      {
        requestedClass = Class.forName("org.eclipse.swt.internal.ole.win32.COMObject");
      }
      
      // IDispatch is an IUnknown, whose getAddress it inherits
      if (invokeObj instanceof org.eclipse.swt.internal.ole.win32.IUnknown)
      {
        requestedClass = Class.forName("org.eclipse.swt.internal.ole.win32.IUnknown");
      }
      
      if (requestedClass == null)
        return null;
      
      // No parameters are passed; the boxed result is returned as-is.
      Method requestedMethod = requestedClass.getDeclaredMethod("getAddress",new Class[0]);
      return requestedMethod.invoke(invokeObj, new Object[0]);
    }
    catch (Exception e)
    {
    }
    
    return null;
  }
  
  /**
   * Returns the allocated string pointer as an Integer or Long, or null if reflection fails.
   * Unboxing that null in REFL_MoveMemory then throws, and the exception is swallowed there, so
   * nothing is written.
   */
  private Object REFL_SysAllocString(char[] data)
  {
    try
    {
      Class requestedClass;

      requestedClass = Class.forName("org.eclipse.swt.internal.ole.win32.COM");
      Method requestedMethod = requestedClass.getDeclaredMethod("SysAllocString",new Class[] { char[].class });
      return requestedMethod.invoke(COM.class, new Object[] { data } );
    }
    catch (Exception e)
    {
    }
    
    return null;
  }

  /**
   * Writes one pointer-sized value at destinationPtr: 8 bytes from a one-element long[] on 64-bit,
   * or 4 bytes from an int[] on 32-bit. sourceAddress must be a Long or an Integer to match.
   * Method.invoke widens the callers' int destination to long where needed.
   */
  private void REFL_MoveMemory(Object destinationPtr, Object sourceAddress)
  {
    try
    {
      Class requestedClass;

      
      requestedClass = Class.forName("org.eclipse.swt.internal.win32.OS");

      if (is64bitPlatform())
      {
        Method requestedMethod = requestedClass.getDeclaredMethod("MoveMemory",new Class[] { long.class, long[].class, int.class });
        // MoveMemory is static, so the COM.class receiver is ignored.
        requestedMethod.invoke(COM.class, new Object[] { destinationPtr, new long[]{ ((Long)sourceAddress).longValue() }, 8 });
      }
      else
      {
        Method requestedMethod = requestedClass.getDeclaredMethod("MoveMemory",new Class[] { int.class, int[].class, int.class });
        requestedMethod.invoke(COM.class, new Object[] { destinationPtr, new int[]{ ((Integer)sourceAddress).intValue() }, 4 });
      }
    }
    catch (Exception e)
    {
    }
    
    return;
  }
  
  public boolean is64bitPlatform()
  {
    // The JVM reports its data model here; any value containing "64" selects the 64-bit
    // signatures.
    if (System.getProperty("sun.arch.data.model").indexOf("64") != -1)
    {
      return true;
    }
    
    return false;
  }
}
