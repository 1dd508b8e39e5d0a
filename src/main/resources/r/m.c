Text viewer keys

Up/Down: scroll one line
Left/Right: scroll sideways (unwrapped text)
1: back
2: top of the text
3: wrap / unwrap long lines
5: page up
8: page down
0: end of the text
#: this help

Press 5, 8 or an arrow again quickly to move further.

When a file is shown page by page:
4: line mode on/off
7: select the marked line
6: previous page
9: next page
In line mode Up/Down move the mark.

The menu key (if assigned in Setup) opens the command menu in full screen mode.
