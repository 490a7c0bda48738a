/*
 * A marker type for sheet listeners; BottomSheet and PanelStateListener cast instances to
 * ChoiceDialog before calling them.
 */
package sheet;

public interface SheetListener {
}
