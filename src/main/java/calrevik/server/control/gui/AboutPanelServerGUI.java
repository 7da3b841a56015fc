package calrevik.server.control.gui;

import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;

import calrevik.widget.LoadGraph;
import calrevik.widget.LogoPanel;

public class AboutPanelServerGUI extends Panel
{

  // Public fields
  public Object userObject;
  public LogoPanel logoPanel;
  public Label titleLabel;
  public Label versionLabel;
  public Label copyrightLabel;
  public Button okButton;

  //For the version panel
  public Panel versionPanel;
  public LoadGraph buildInfo;

  //The text box.
  public TextArea areaText;

  /**
   * Static and public, so getComponentNames hands out this one shared array; a caller writing into
   * it changes it for every instance.
   */
  public static String[] componentNames = {"message", "frame_1",
                                            "header", "logo", "versionName",
                                            "areaText", "copyright",
                                            "buttonOk"};

  public String[] getComponentNames()
  {
    return componentNames;
  }

  public Object[] getNamedComponents()
  {
    // Each slot is assigned from a field set only in buildLayout, so calling this earlier yields
    // eight nulls.
    Object retVal[] = new Object[8];

    retVal[0] = logoPanel;
    retVal[1] = versionPanel;
    retVal[2] = titleLabel;
    retVal[3] = buildInfo;
    retVal[4] = versionLabel;
    retVal[5] = areaText;
    retVal[6] = copyrightLabel;

    retVal[7] = okButton;
    return retVal;
  }

  public void buildLayout()
  {
    GridBagConstraints gbc;
    GridBagLayout gbl;

    gbl = new GridBagLayout();
    {
      // Row 0 and column 0 are zero-sized, so components start at index 1; row 3 holds the only
      // row weight, so extra height goes to the text area, and column 2 takes the extra width.
      int[] rowHeights = {0, 122, 4, 205, 5, 30};
      int[] columnWidths = {0, 118, 428};
      double[] rowWeights = {0.0, 0.0, 0.0, 1.0, 0.0, 0.0};
      double[] columnWeights = {0.0, 0.0, 1.0};
      gbl.rowHeights = rowHeights;
      gbl.columnWidths = columnWidths;
      gbl.rowWeights = rowWeights;
      gbl.columnWeights = columnWeights;
    };

    // Layout for the three labels inside logoPanel, stacked at rows 1 to 3 of column 1; it is
    // installed on logoPanel only at the end of this method.
    GridBagLayout m1_gbl = new GridBagLayout();
    {
      int[] rowHeights = {0, 10, 18, 17};
      int[] columnWidths = {0, 220};
      double[] rowWeights = {0.0, 0.0, 0.0, 0.0};
      double[] columnWeights = {0.0, 0.0};
      m1_gbl.rowHeights = rowHeights;
      m1_gbl.columnWidths = columnWidths;
      m1_gbl.rowWeights = rowWeights;
      m1_gbl.columnWeights = columnWeights;
    }

    logoPanel = new LogoPanel();

    add(logoPanel);

    //Build layout for the version panel
    GridBagLayout versionPanelLayout = new GridBagLayout();
    {
      int[] rowHeights = {0, 100};
      int[] columnWidths = {0, 180};
      double[] rowWeights = {0.0, 0.0};
      double[] columnWeights = {0.0, 0.0};
      versionPanelLayout.rowHeights = rowHeights;
      versionPanelLayout.columnWidths = columnWidths;
      versionPanelLayout.rowWeights = rowWeights;
      versionPanelLayout.columnWeights = columnWeights;
    };

    versionPanel = new Panel();
    add(versionPanel);

    titleLabel = new Label();
    titleLabel.setFont(new Font ("Helvetica", Font.BOLD, 14));
    titleLabel.setForeground(new Color (0, 0, 0));
    titleLabel.setText("Example KB Search");

    logoPanel.add(titleLabel);

    buildInfo = new LoadGraph ();
    versionPanel.add (buildInfo);

    versionLabel = new Label();
    versionLabel.setFont(new Font ("Helvetica", Font.PLAIN, 10));
    versionLabel.setText("Version 1.0 (build_33)");

    logoPanel.add(versionLabel);

    areaText = new TextArea();
    add(areaText);
    copyrightLabel = new Label();
    copyrightLabel.setFont(new Font ("Helvetica", Font.PLAIN, 10));
    copyrightLabel.setForeground(new Color (0, 0, 0));
    copyrightLabel.setText("Copyright (c) 1996-1998 Example Corporation All rights reserved");

    logoPanel.add(copyrightLabel);

    okButton = new Button();
    okButton.setLabel("OK");

    add(okButton);

    // One constraints object serves every component; GridBagLayout.setConstraints stores a copy,
    // and resetConstraints runs between uses so insets or fill from one component do not carry
    // into the next.
    gbc = new GridBagConstraints();
    {
      resetConstraints(gbc);
      gbc.gridx = 2;
      gbc.gridy = 1;
      gbc.ipadx = 5;
      gbc.ipady = 5;
      gbc.insets = new Insets(5, 5, 5, 5);
      gbc.anchor = gbc.CENTER;
      gbc.fill = gbc.NONE;
    }

    // logoPanel and versionPanel share row 1, in columns 2 and 1, so the version graph sits left
    // of the labels.
    gbl.setConstraints(logoPanel, gbc);
    resetConstraints(gbc);
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.anchor = gbc.CENTER;
    gbc.fill = gbc.NONE;
    gbl.setConstraints(versionPanel, gbc);
    resetConstraints(gbc);
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.anchor = gbc.CENTER;
    gbc.fill = gbc.HORIZONTAL;
    m1_gbl.setConstraints (titleLabel, gbc);
    resetConstraints(gbc);
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.insets = new Insets(10, 5, 10, 5);
    gbc.anchor = gbc.CENTER;
    gbc.fill = gbc.BOTH;
    versionPanelLayout.setConstraints(buildInfo, gbc);
    resetConstraints(gbc);
    gbc.gridx = 1;
    gbc.gridy = 2;
    gbc.anchor = gbc.CENTER;
    gbc.fill = gbc.HORIZONTAL;
    m1_gbl.setConstraints (versionLabel, gbc);
    resetConstraints(gbc);

    gbc.gridx = 1;
    gbc.gridy = 3;
    // Spanning two columns puts the text area under both the version panel and the logo panel.
    gbc.gridwidth = 2; //<== notice this; for the areaText.
    gbc.insets = new Insets(10, 10, 10, 10);
    gbc.anchor = gbc.CENTER;
    gbc.fill = gbc.BOTH;
    gbl.setConstraints(areaText, gbc);
    resetConstraints(gbc);
    gbc.gridx = 1;
    gbc.gridy = 3;
    gbc.anchor = gbc.CENTER;
    gbc.fill = gbc.HORIZONTAL;
    m1_gbl.setConstraints(copyrightLabel, gbc);
    resetConstraints(gbc);
    // The OK button goes in row 5, whose fixed 30-pixel height keeps it below the weighted
    // text-area row, anchored to the right edge of column 2.
    gbc.gridx = 2;
    gbc.gridy = 5;
    gbc.insets = new Insets(0, 30, 0, 30);
    gbc.anchor = gbc.EAST;
    gbc.fill = gbc.NONE;
    gbl.setConstraints(okButton, gbc);
    // Layouts are installed after all constraints are registered; each layout looks up a
    // component's stored constraints when it lays out, so the order of add and setConstraints does
    // not matter.
    logoPanel.setLayout(m1_gbl);
    setLayout(gbl);
    versionPanel.setLayout (versionPanelLayout);
  }

  @Override
  public boolean handleEvent(Event event)
  {
    //Alt+F4 exits
    if (event.id == Event.KEY_ACTION)
    {
      // Modifiers are compared for equality, so only Alt alone counts; Alt with Shift or Ctrl
      // falls through to the default handling.
      if ((event.key == Event.F4) && (event.modifiers == Event.ALT_MASK))
      {
        // Ends the whole process with status 3, so the return below is never reached.
        System.exit(3);
        return true;
      }
    }

    return super.handleEvent(event);
  }

  public static void main(String[] args)
  {
    Frame frame = new Frame("AboutPanelServerGUI Test");

    AboutPanelServerGUI panel = new AboutPanelServerGUI();
    panel.buildLayout();
    frame.add("Center", panel);
    frame.pack();
    frame.show();
  }

  private void resetConstraints(GridBagConstraints gbc)
  {
    // Sets gridx and gridy to -1, which is GridBagConstraints.RELATIVE, and restores the other
    // defaults, so each caller sets only what differs.
    gbc.gridx = gbc.gridy = -1;
    gbc.gridwidth = gbc.gridheight = 1;
    gbc.weightx = gbc.weighty = 0.0;
    gbc.anchor = gbc.CENTER;
    gbc.fill = gbc.NONE;
    gbc.insets = new Insets(0, 0, 0, 0);
    gbc.ipadx = gbc.ipady = 0;
  }
}
