Remote desktop keys

Arrows: move the pointer (faster on quick presses); in scroll mode scroll the desktop; in zoom mode move the frame
Select key (Setup, Key assignment): action of the mode (click, zoom in, full desktop)
1: click; in other modes back to the pointer
2: double click
3: right click
4, 5, 6: zoom 1x, 2x, 3x: pick an area with the frame
8: zoom in to the framed area
9: full desktop
7: refresh
*: scroll mode
0: send a special key (Esc, Tab, F1-F12...)
#: type text to send

Menu: Mouse (click, double, right, click and hold), Zoom, Text, Send key, Full desktop, Scroll mode, Refresh, Help, Back.
The pointer scrolls the desktop at the edges when Auto scroll is on (Setup, Screen).
