package javay.microedition.lcdui;

/**
 * The List that FileMenu and FileBrowser show: javax.microedition.lcdui.List as it is.
 */
public class List extends javax.microedition.lcdui.List {

  public List(String title, int listType) {
    super(title, listType);
  }

}
