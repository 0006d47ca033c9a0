package TransporterBase;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

// The transporter's window: what it has done in a scrolling text, and what it is doing in a status line.
public class TransporterFrame extends JFrame
{
    private JTextArea text = new JTextArea(20, 60);
    private JLabel status = new JLabel(" ");

    public TransporterFrame(String title, TransporterBase_2 parent)
    {
        super(title);
        text.setEditable(false);
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
        pack();
    }

    public void addToText(String line)
    {
        text.append(line);
        text.setCaretPosition(text.getDocument().getLength());
    }

    public void setStatus(String line)
    {
        status.setText(line);
    }
}
