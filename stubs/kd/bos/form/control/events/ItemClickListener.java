/*
 * Stand-in of the platform's toolbar item listener; no toolbar item is clicked here.
 */
package kd.bos.form.control.events;

public interface ItemClickListener {
}
