package com.teamcenter.net;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Answers the Swing dialogs shown in this JVM, as a user would: types into their fields and presses a button. */
public final class Dialogs
{
    private Dialogs() {}

    /** Waits for a window with the button (the newest first), types the texts into its text fields in order, presses the button. */
    public static void answer(final String button, final String... texts) throws Exception
    {
        // JOptionPane resets its value when its shown event runs: a click before that is lost, so a
        // window is answered on the poll after the one that first saw it.
        final Window[] seen = { null };
        for (int i = 0; i < 300; i++)
        {
            final boolean[] done = { false };
            SwingUtilities.invokeAndWait(() -> {
                Window[] windows = Window.getWindows();
                for (int w = windows.length - 1; w >= 0; w--)
                {
                    Window window = windows[w];
                    AbstractButton target = window.isShowing() ? find(window, button) : null;
                    if (target != null && seen[0] != window)
                    {
                        seen[0] = window;
                        return;
                    }
                    if (target != null)
                    {
                        List<JTextComponent> fields = new ArrayList<JTextComponent>();
                        collect(window, fields);
                        for (int f = 0; f < texts.length; f++)
                        {
                            fields.get(f).setText(texts[f]);
                        }
                        target.doClick();
                        done[0] = true;
                        return;
                    }
                }
            });
            if (done[0])
            {
                return;
            }
            Thread.sleep(100);
        }
        fail("no dialog with the button " + button);
    }

    private static AbstractButton find(Container container, String text)
    {
        for (Component c : container.getComponents())
        {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
            {
                return (AbstractButton) c;
            }
            AbstractButton inner = c instanceof Container ? find((Container) c, text) : null;
            if (inner != null)
            {
                return inner;
            }
        }
        return null;
    }

    private static void collect(Container container, List<JTextComponent> fields)
    {
        for (Component c : container.getComponents())
        {
            if (c instanceof JTextComponent && ((JTextComponent) c).isEditable())
            {
                fields.add((JTextComponent) c);
            }
            else if (c instanceof Container)
            {
                collect((Container) c, fields);
            }
        }
    }

    /** Whether a window other than an empty frame shows. */
    public static boolean anyShowing()
    {
        for (Window window : Window.getWindows())
        {
            if (window.isShowing() && !(window instanceof JFrame && ((JFrame) window).getContentPane().getComponentCount() == 0))
            {
                return true;
            }
        }
        return false;
    }
}
