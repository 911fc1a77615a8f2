package unnamed;

/**
 * All state is static. paint picks one screen layout from state and draws it at most once per
 * frame.
 */
public final class GameScreen implements Updatable, Drawable, Drawable2
{
    public static void paint(GameGraphics g)
    {
        // paint draws only when inFrame is set, and clears it before drawing. Repeated calls
        // within one frame therefore draw nothing, and a frame that fails partway is not retried.
        if(!inFrame)
            return;
        inFrame = false;
        // ObjectLoader and MapLayer draw through the graphics set here, since their draw calls
        // below take no graphics argument. The graphics must be set before any case runs.
        ObjectLoader.setGraphics(g);
        MapLayer.setGraphics(g);
        try
        {
            switch(state)
            {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, Screen.width, Screen.height);
                return;

            case 1:
            case 2:
            case 3:
                g.drawImage(background, 0, 0, 0);
                return;

            case 4:
            case 17:
                // States 4 and 17 both load messagePath. Only 17 adds the logo and framed panel.
                ObjectLoader.setFont(backgroundImage);
                ObjectLoader.loadText(animOffset, 0, messagePath);
                if(state == 17)
                {
                    clearScreen(g);
                    // On screens taller than clipHeight, the strip below it is blacked out so
                    // nothing from earlier frames remains there.
                    if(Screen.height > Screen.clipHeight)
                    {
                        g.setColor(0);
                        g.fillRect(0, Screen.clipHeight, Screen.width, Screen.height - Screen.clipHeight);
                    }
                    ObjectLoader.setFont(canvas);
                    // One 14 px row per item plus one row of padding; 3 items give 56 px.
                    int rowsHeight = 14 * (itemCount + 1);
                    spriteSheets[36].drawFrame(0, 0, 0, 0);
                    // A negative cursorTick is drawn as frame 0.
                    spriteSheets[43].drawAnimated(cursorTick >= 0 ? cursorTick : 0, Drawable2.LOGO_X, 25, 1);
                    MapLayer layer = spriteSheets[2];
                    int centerX = Screen.width >> 1;
                    // The 12 px header band starts at y 95 and the body at y 107. Frame 4 marks
                    // the top, the header's lower edge, and the body's bottom at 107 + rowsHeight.
                    fillRect(g, 0xe6000000, 0, 95, Screen.width, 12);
                    fillRect(g, 0xaa000000, 0, 107, Screen.width, rowsHeight);
                    layer.drawFrame(4, Screen.width >> 1, 95, 1);
                    layer.drawFrame(4, Screen.width >> 1, 107, 1);
                    layer.drawFrame(4, Screen.width >> 1, rowsHeight + 107, 1);
                    ObjectLoader.setFont(backgroundImage);
                    ObjectLoader.drawText(messagePath, centerX, 97, 1);
                    drawBox(g, centerX, 95);
                    return;
                }
                clearScreen(g);
                ObjectLoader.drawText(messagePath, Screen.width >> 1, 50, 1);
                drawBox(g, Screen.width >> 1, 50);
                return;

            case 5:
            case 23:
                if(hudTimer > 0)
                    drawHud(g);
                return;

            case 6:
                clearScreen(g);
                ObjectLoader.setFont(backgroundImage);
                drawIcon(182, Screen.width / 2, Screen.height / 2, 3);
                drawSprite(g, 4, 5);
                return;

            case 7:
            {
                clearScreen(g);
                if(spriteSheets[36] != null)
                    spriteSheets[36].drawFrame(0, 0, 0, 0);
                if(spriteSheets[43] != null)
                    spriteSheets[43].drawAnimated(cursorTick >= 0 ? cursorTick : 0, Drawable2.LOGO_X, 25, 1);
                ObjectLoader.setFont(canvas);
                short entries[] = actionTable[hpArray[stackTop]];
                int menuWidth = maxTextWidth(entries);
                ObjectLoader.setFont(backgroundImage);
                int textX = menuWidth >> 1;
                int rowY = 95;
                MapLayer layer = spriteSheets[2];
                int first = scrollOffset;
                // At most five entries from scrollOffset are shown; 9 entries with scrollOffset 6
                // give 3. If scrollOffset is past the end, the result is negative and no row is
                // drawn.
                int visible = Math.min(entries.length - first, 5);
                int shown = visible;
                // count only the entries that are currently available
                for(int n = 0; n < visible; n++)
                {
                    short id;
                    // This test must stay the exact opposite of the one in the drawing loop.
                    // Otherwise the box height stops matching the number of rows drawn. Negative
                    // ids and the conditional ids 170, 172 and 207 take no row.
                    if((id = entries[n + first]) < 0 || id == 170 && !currentScreen.isAvailable() || id == 172 && dialogIndex == -1 || id == 207 && dialogCount <= 0)
                        shown--;
                }
                // The extra row covers the padding, so 4 shown entries give a 70 px box starting
                // at y 107.
                int boxHeight = (shown + 1) * 14;
                fillRect(g, 0xe6000000, 0, 95, menuWidth, 12);
                fillRect(g, 0xaa000000, 0, 107, menuWidth, boxHeight);
                layer.drawFrame(4, Screen.width >> 1, 95, 1);
                layer.drawFrame(4, Screen.width >> 1, 107, 1);
                layer.drawFrame(4, Screen.width >> 1, boxHeight + 107, 1);
                drawIcon(typeIcons[hpArray[stackTop]], textX, 97, 1);
                // The first row lands at y 119 (95 + 18 + 6). The arrow placement below assumes
                // this value.
                rowY += 18;
                ObjectLoader.setFont(canvas);
                int selected = menuItemIndex[stackTop];
                rowY += 6;
                // This condition must match the one for the down arrow after the rows, so that
                // both arrows appear together.
                if(entries.length > 5 && (hpArray[stackTop] != 2 || dialogCount > 1))
                {
                    MapLayer arrows = spriteSheets[2];
                    MapLayer.setGraphics(g);
                    int arrowHeight = arrows.getFrameHeight(6);
                    // The up arrow is placed above the first row by one arrow frame height plus an
                    // eighth of the font height.
                    layer.drawAnimation(0, blinkPhase, Screen.width >> 1, 119 - (ObjectLoader.getFontHeight() >> 3) - arrowHeight, 1);
                }
                for(int n = 0; n < visible; n++)
                {
                    int index = n + first;
                    short id;
                    if((id = entries[index]) >= 0 && (id != 170 || currentScreen.isAvailable()) && (id != 172 || dialogIndex != -1) && (id != 207 || dialogCount > 0))
                    {
                        // focusMask holds one bit per entry of list type 3. Its nine entries stay
                        // well within the 32 bits.
                        if(hpArray[stackTop] == 3)
                        {
                            MapLayer.setGraphics(g);
                            if(index == selected)
                            {
                                ObjectLoader.setFont(dataHolder);
                                g.setColor(14407);
                                g.fillRect(0, rowY - 1, Screen.width, 14);
                                if((focusMask & 1 << index) != 0)
                                    layer.drawFrame(44, 38, rowY + 4, 0);
                                else
                                    layer.drawFrame(43, 38, rowY + 4, 0);
                                textX = 20;
                                drawScrollingText(g, ObjectLoader.loadString(id, textBuffer), 50, rowY, 20, Screen.width - 8, dataHolder, 4);
                                ObjectLoader.setFont(canvas);
                            } else
                            {
                                if((focusMask & 1 << index) != 0)
                                    layer.drawFrame(44, 38, rowY + 4, 0);
                                else
                                    layer.drawFrame(43, 38, rowY + 4, 0);
                                textX = 20;
                                drawIcon(id, 50, rowY, 4);
                            }
                        } else
                        if(index == selected)
                        {
                            ObjectLoader.setFont(dataHolder);
                            g.setColor(14407);
                            // The highlight bar is a full screen width wide and centred on textX.
                            g.fillRect(textX - (Screen.width >> 1), rowY - 1, Screen.width, 14);
                            drawScrollingText(g, ObjectLoader.loadString(id, textBuffer), textX, rowY, 7, Screen.width - 7, dataHolder, 1);
                        } else
                        {
                            if(id == 170)
                                ObjectLoader.setFont(highlightColor);
                            else
                                ObjectLoader.setFont(canvas);
                            drawIcon(id, textX, rowY, 1);
                            // Ids in list type 2 start at 209, so id - 209 is the slot 0..4
                            // checked for equipment.
                            if(hpArray[stackTop] == 2 && isEquipped(id - 209))
                                fillRect(g, 0x82000000, 0, rowY - (ObjectLoader.getFontHeight() >> 3), menuWidth, 14);
                        }
                        rowY += 14;
                    }
                }

                if(entries.length > 5 && (hpArray[stackTop] != 2 || dialogCount > 1))
                {
                    MapLayer.setGraphics(g);
                    layer.drawAnimation(1, blinkPhase, Screen.width >> 1, rowY - (ObjectLoader.getFontHeight() >> 3), 1);
                }
                // Only the even entry of each typeWidths pair is read. The soft keys passed are
                // that value and the next integer; type 1 gives 4 and 5.
                short keys = typeWidths[hpArray[stackTop] << 1];
                if(hpArray[stackTop] == 3 && isReady(menuItemIndex[stackTop]) || allReady)
                    drawSprite(g, -1, 3);
                else
                    drawSprite(g, keys, keys + 1);
                if(allReady)
                {
                    int panelHeight = boxHeight;
                    int wrapWidth = Screen.width - 14;
                    drawX = Screen.width >> 1;
                    drawY = 95;
                    g.setColor(0);
                    g.fillRect(0, drawY + 18 - 6, Screen.width, panelHeight);
                    MapLayer frames = spriteSheets[2];
                    frames.drawFrame(4, Screen.width >> 1, drawY + 18 - 6, 1);
                    frames.drawFrame(4, Screen.width >> 1, drawY + 18 - 6 + panelHeight, 1);
                    ObjectLoader.setFont(backgroundImage);
                    int titleHeight = ObjectLoader.getFontHeight();
                    drawY += titleHeight + 7;
                    drawIcon(actionTable[hpArray[stackTop]][menuItemIndex[stackTop]], 7, drawY, 4);
                    ObjectLoader.setFont(canvas);
                    int lineHeight = ObjectLoader.getFontHeight();
                    drawY += lineHeight + 7;
                    // Each detail text sits at string id 318 plus the selected index, so index 2
                    // reads id 320.
                    ObjectLoader.loadString(318 + menuItemIndex[stackTop], textBuffer);
                    // After wrapping, glyphWidths[0] holds the line count and lines are numbered
                    // from 1. The count and the lines are read that way here and in the message
                    // overlay.
                    ObjectLoader.wrapLines(textBuffer, glyphWidths, wrapWidth - 28);
                    ObjectLoader.drawLines(textBuffer, glyphWidths, 1, glyphWidths[0], 14, drawY, 0);
                    drawSprite(g, -1, 3);
                }
                return;
            }

            case 8:
                clearScreen(g);
                ObjectLoader.setFont(canvas);
                drawNumber(166, Screen.width / 2, Screen.height / 2, Screen.width - 4, 3);
                drawSprite(g, 4, 5);
                return;

            case 9:
            {
                clearScreen(g);
                spriteSheets[36].drawFrame(0, 0, 0, 0);
                spriteSheets[43].drawAnimated(cursorTick >= 0 ? cursorTick : 0, Drawable2.LOGO_X, 25, 1);
                ObjectLoader.setFont(canvas);
                fillRect(g, 0xaa000000, 0, 95, Screen.width, 28);
                MapLayer layer = spriteSheets[2];
                layer.drawFrame(4, Screen.width >> 1, 95, 1);
                layer.drawFrame(4, Screen.width >> 1, 123, 1);
                drawIcon(177, Screen.width >> 1, 109, 3);
                drawSprite(g, 4, 5);
                return;
            }

            case 10:
                paintMenu(g);
                return;

            case 11:
                drawHud(g);
                return;

            case 13:
            case 14:
            case 26:
                if(!loaded)
                {
                    g.setClip(0, 0, Screen.width, Screen.clipHeight);
                    // Subtraction binds tighter than the shift, so this is firstIndex - (mapTileX
                    // - mapBaseX) * 32. For firstIndex 100 and a tile offset of 2 it gives 36,
                    // placing the image origin at x = -36.
                    int scrollX = firstIndex - (mapTileX - mapBaseX << 5);
                    int scrollY = colIndex - (mapTileY - mapBaseY << 5);
                    int originX = 0 - scrollX;
                    int originY = 0 - scrollY;
                    // the map image wraps, so it is drawn in up to four clipped pieces
                    int restWidth;
                    // cameraX and cameraY (gridCols*32 and gridRows*32) serve as the image's width
                    // and height, and the image repeats past them. With clipWidth 176, cameraX 256
                    // and originX -100, the first copy fills 0..156 and a second copy at x=156
                    // fills the remaining 20 px. When restWidth or restHeight is 0 or less, one
                    // copy covers that axis.
                    if((restWidth = 0 + Screen.clipWidth - cameraX - originX) > 0)
                    {
                        int leftWidth = cameraX + originX;
                        int rightX = originX + cameraX;
                        int restHeight;
                        if((restHeight = 0 + Screen.clipHeight - cameraY - originY) > 0)
                        {
                            int topHeight = cameraY + originY;
                            int bottomY = originY + cameraY;
                            // setClip replaces the clip rather than intersecting it, so each piece
                            // gets exactly its own rectangle.
                            g.setClip(0, 0, leftWidth, topHeight);
                            g.drawImage(background, originX, originY, 0);
                            g.setClip(0, bottomY, leftWidth, restHeight);
                            g.drawImage(background, originX, bottomY, 0);
                            g.setClip(rightX, 0, restWidth, Screen.clipHeight);
                            g.drawImage(background, rightX, originY, 0);
                            g.setClip(rightX, bottomY, restWidth, restHeight);
                            g.drawImage(background, rightX, bottomY, 0);
                        } else
                        {
                            g.setClip(0, 0, leftWidth, Screen.clipHeight);
                            g.drawImage(background, originX, originY, 0);
                            g.setClip(rightX, 0, restWidth, Screen.clipHeight);
                            g.drawImage(background, rightX, originY, 0);
                        }
                    } else
                    {
                        int restHeight;
                        if((restHeight = 0 + Screen.clipHeight - cameraY - originY) > 0)
                        {
                            int topHeight = cameraY + originY;
                            int bottomY = originY + cameraY;
                            g.setClip(0, 0, Screen.clipWidth, topHeight);
                            g.drawImage(background, originX, originY, 0);
                            g.setClip(0, bottomY, Screen.clipWidth, restHeight);
                            g.drawImage(background, originX, bottomY, 0);
                        } else
                        {
                            g.setClip(0, 0, Screen.clipWidth, Screen.clipHeight);
                            g.drawImage(background, originX, originY, 0);
                        }
                    }
                    // Actors are clipped to the play area above the soft-key bar; the full screen
                    // is restored only after the player highlight.
                    g.setClip(0, 0, Screen.width, Screen.clipHeight);

                    // sortIndex, sortKey and hiddenIdx each hold 200 entries, so spriteCount2 must
                    // stay at 200 or below. Past that, the index exception ends this frame through
                    // the catch below.
                    int sortedCount = 0;
                    int overlayCount = 0;
                    for(short n = 0; n < spriteCount2; n++)
                    {
                        Actor actor = sprites[n];
                        int mode;
                        // Mode 0 actors are drawn at once, in array order, when their bounds
                        // overlap the view. Mode 1 actors are collected for depth sorting. Mode 2
                        // actors are kept for the overlay passes.
                        if((mode = actor.mode) == 0)
                        {
                            if(actor.type != 3)
                            {
                                // Mode 0 reads bounds without a null check, unlike mode 1 below,
                                // so these actors must return a bounds array.
                                int bounds[] = actor.bounds();
                                if(firstIndex + Screen.width >= bounds[0] && firstIndex <= bounds[2] && colIndex + Screen.height >= bounds[1] && colIndex <= bounds[3])
                                    actor.draw(g);
                            }
                        } else
                        if(mode == 1)
                        {
                            int bounds[] = actor.bounds();
                            // Type 0 actors in mode 1 are always sorted and drawn, even off
                            // screen. Other mode 1 actors need non-null bounds that overlap the
                            // view.
                            if(actor.type == 0 || bounds != null && firstIndex + Screen.width >= bounds[0] && firstIndex <= bounds[2] && colIndex + Screen.height >= bounds[1] && colIndex <= bounds[3])
                            {
                                // sort key: y in the high half, x in the low half
                                sortKey[n] = (actor.y & 0xffff) << 16 | actor.x & 0xffff;
                                // The key is written at the actor's own index n, while sortIndex
                                // collects those n values, so the two arrays are indexed
                                // differently. For x=40, y=300 the key is 0x012C0028, so ordering
                                // by key means ordering by y and then by x. x is cut to 16 bits,
                                // and a y of 32768 or more makes the key compare as negative.
                                sortIndex[sortedCount++] = n;
                            }
                        } else
                        if(mode == 2)
                            hiddenIdx[overlayCount++] = n;
                    }

                    // The range is inclusive; with no sorted actors the call receives (0, -1).
                    sortIndices(0, sortedCount - 1);
                    boolean playerShown = false;
                    for(int n = 0; n < sortedCount; n++)
                    {
                        Actor actor = sprites[sortIndex[n]];
                        actor.draw(g);
                        // The highlight at the end is drawn only when the player was in the sorted
                        // pass.
                        if(actor.equals(player))
                            playerShown = true;
                    }

                    for(int n = 0; n < overlayCount; n++)
                    {
                        Actor actor = sprites[hiddenIdx[n]];
                        if(actor.type != 13)
                            actor.draw(g);
                    }
                    // Layer order is fixed: sorted actors, then mode 2 actors except type 13, then
                    // the front parts of type 12 actors without flag 0x10, then type 13 actors,
                    // then the player highlight. Moving a pass changes what covers what.
                    if(aiState == 1 || aiState == 2)
                    {
                        for(int n = 0; n < sortedCount; n++)
                        {
                            Actor actor = sprites[sortIndex[n]];
                            if(actor.type == 12 && (actor.flags & 0x10) == 0)
                                actor.drawFront(g);
                        }

                    }

                    for(int n = 0; n < overlayCount; n++)
                    {
                        Actor actor = sprites[hiddenIdx[n]];
                        if(actor.type == 13)
                            actor.draw(g);
                    }

                    if(playerShown && !autoScroll)
                        player.drawHighlight(g);
                    // The event markers and overlays below may draw over the soft-key bar, so the
                    // clip is widened to the whole screen first.
                    g.setClip(0, 0, Screen.width, Screen.height);
                    if(activeEvents != 0)
                    {
                        MapLayer layer = spriteSheets[2];
                        // Each of the low 23 bits of activeEvents is tested, and the bit's value
                        // is the switch key. Bits without a case do nothing here.
                        for(int bit = 0; bit < 23; bit++)
                        {
                            int event = 1 << bit;
                            if((activeEvents & event) == 0)
                                continue;
                            switch(event)
                            {
                            case 4:
                                if(player.state == 6 && player.params[2] == 11)
                                {
                                    int sector;
                                    // Adding 4 of 8 sectors turns the direction by half a turn,
                                    // and half rounds the sector down to an even one. An odd
                                    // sector also marks the next sector as second. For angleSector
                                    // 1: sector 5, half 4, dir (5-2)&3 = 3; second 6 gives dir
                                    // (5-3)&3 = 2. Each marker is placed 30 px from the target
                                    // along dirX/dirY.
                                    int half = (sector = (angleSector(player.params[4] - target.x, player.params[5] - target.y) + 4) % 8) / 2 << 1;
                                    int second = -1;
                                    if((sector & 1) != 0)
                                        second = (sector + 1) % 8;
                                    g.setColor(0xffffff);
                                    int dir;
                                    layer.drawFrame(dir = 5 - (half >> 1) & 3, target.x - firstIndex + Actor.dirX[dir] * 30, target.y - colIndex + Actor.dirY[dir] * 30, 0);
                                    if(second != -1)
                                    {
                                        int secondDir;
                                        layer.drawFrame(secondDir = 5 - (second >> 1) & 3, target.x - firstIndex + Actor.dirX[secondDir] * 30, target.y - colIndex + Actor.dirY[secondDir] * 30, 0);
                                    }
                                }
                                break;

                            case 8:
                            {
                                int frame;
                                if(!cursorHidden && hasFlagH(4112))
                                    frame = 24;
                                else
                                    frame = 23;
                                int px = player.x - firstIndex;
                                int py = player.y - colIndex;
                                layer.drawFrame(frame, px, py, 0);
                                g.setColor(0);
                                g.fillRect(px - 8, py + 4, 19, 5);
                                g.setColor(0xff0000);
                                // Multiplying before dividing keeps precision: holdCounter 10
                                // fills all 17 px inside the 19 px black frame, and 5 fills 8 px.
                                g.fillRect(px - 7, py + 5, 17 * holdCounter / 10, 3);
                                break;
                            }

                            case 32:
                            case 64:
                            case 4096:
                                if(bonus2 == 2 && state == 13)
                                {
                                    // scrollOffset2 cycles 0..5 and is shared by every event
                                    // animation and the soft-key bar animation. Each drawing
                                    // advances it, so two active events in one frame step it
                                    // twice.
                                    spriteSheets[2].drawAnimation(4, scrollOffset2, 14, Hud.bottom - 45, 0);
                                    if(++scrollOffset2 >= 6)
                                        scrollOffset2 = 0;
                                }
                                break;

                            case 65536:
                            case 1048576:
                            case 2097152:
                                if(bonus2 == 7)
                                {
                                    int column;
                                    if(event == 1048576)
                                        column = 3;
                                    else
                                    if(event == 65536)
                                        column = 0;
                                    else
                                        column = 1;
                                    // The columns give x = 21, 53 or 117, matching the tab
                                    // positions 16 + tab*32 (plus 5) used by overlay 4.
                                    spriteSheets[2].drawAnimation(4, scrollOffset2, 16 + (column << 5) + 5, Viewport.top, 0);
                                    if(++scrollOffset2 >= 6)
                                        scrollOffset2 = 0;
                                }
                                break;

                            default:
                                break;
                            }
                        }
                    }

                    if(state != 7 && state != 16 && state != 17)
                    {
                        // activeModes must never have bit 31 set. The loop shifts modes
                        // arithmetically, so a negative value would stay at -1 and the loop would
                        // never end. modeIndex is the bit position under test; for activeModes
                        // 0b101 only overlays 0 and 2 run, in that order.
                        int modes = activeModes;
                        int modeIndex = 0;
                        // Bit 1 blanks the soft-key bar before any overlay draws over it.
                        if((activeModes & 2) != 0)
                        {
                            g.setColor(0);
                            g.fillRect(0, SoftKeyBar.top, SoftKeyBar.width, 22);
                        }
                        // each set bit of activeModes enables one overlay
                        for(; modes != 0; modes >>= 1)
                        {
                            if((modes & 1) != 0)
                                switch(modeIndex)
                                {
                                case 0:
                                {
                                    drawTargetRing(g);
                                    int frameIndex = spriteSheets[player.sheet].getFrameIndex(player.frame, player.frameOffset);
                                    int rect[] = spriteSheets[player.sheet].getFrameRect(frameIndex, player.x, player.y);
                                    // The endpoints go to drawSegments multiplied by 64, so x 10
                                    // is passed as 640.
                                    int x1 = rect[0] << 6;
                                    int y1 = rect[1] << 6;
                                    int x2 = player.params[4] << 6;
                                    int y2 = player.params[5] << 6;
                                    int segments = player.params[3];
                                    drawSegments(g, x1, y1, x2, y2, segments, segments);
                                    break;
                                }

                                case 1:
                                {
                                    MapLayer layer = spriteSheets[2];
                                    if(soundOn)
                                        fillRect(g, 0xff000000, 0, 0, Screen.width, Screen.height);
                                    if(lastCommand == 1)
                                    {
                                        fillRect(g, 0xa0000000, 0, 62, Metrics.width, 70);
                                        layer.drawFrame(4, Screen.width >> 1, 132, 0);
                                        layer.drawFrame(4, Screen.width >> 1, 62, 0);
                                        int titleHeight = 0;
                                        int titleLines = 0;
                                        // Integer.MIN_VALUE in pendingOffset means no title line.
                                        if(pendingOffset != Integer.MIN_VALUE)
                                        {
                                            titleHeight = ObjectLoader.getFontHeight();
                                            ObjectLoader.setFont(backgroundImage);
                                            titleLines = drawNumber(pendingOffset, Screen.width >> 1, 65, Screen.width, 1);
                                            layer.drawFrame(4, Screen.width >> 1, 67 + ObjectLoader.getFontHeight() * titleLines, 0);
                                        }
                                        ObjectLoader.setFont(canvas);
                                        short lineCount = glyphWidths[0];
                                        // Lines are paged chunksPerPage at a time. With 7 lines, 3
                                        // per page and chunkIndex 2, one line is shown, starting
                                        // at line 1 + 2*3 = 7.
                                        int shown = Math.min(chunksPerPage, lineCount - chunkIndex * chunksPerPage);
                                        int textX = Screen.width >> 1;
                                        // Subtraction binds tighter than the shift, so the whole
                                        // remaining height is halved to centre the text. Title
                                        // height 10, one title line and three 12 px lines give 62
                                        // + 10 + (62-10-36)/2 = 80.
                                        int textY = 62 + titleHeight * titleLines + (62 - titleHeight - shown * ObjectLoader.getFontHeight() >> 1);
                                        ObjectLoader.drawLines(textBuffer, glyphWidths, 1 + chunkIndex * chunksPerPage, shown, textX, textY, 1);
                                        ObjectLoader.setFont(canvas);
                                        // Only the last page in editMode 1 offers soft keys 4 and
                                        // 5; every other page shows 10 and none.
                                        if(editMode == 1 && chunkIndex >= chunkCount - 1)
                                        {
                                            drawSprite(g, 4, 5);
                                            break;
                                        }
                                        drawSprite(g, 10, -1);
                                        break;
                                    }
                                    // Both 70 px panels get a 0x50 dimming layer from lastCommand.
                                    // When the layer is drawn before the text, only the background
                                    // darkens. When it is drawn after, the text darkens too.
                                    // lastCommand 0 dims behind the top text and over the bottom
                                    // text; lastCommand 2 does the reverse.
                                    fillRect(g, 0x90000000, 0, 0, Screen.width, 70);
                                    if(lastCommand == 0)
                                        fillRect(g, 0x50000000, 0, 0, Screen.width, 70);
                                    short infoCount;
                                    if((infoCount = indexBuffer[0]) > 0)
                                    {
                                        // indexBuffer[0] is the line count and pages hold infoPage
                                        // lines. When the count is 0, the panel stays empty.
                                        int shown = Math.min(infoPage, infoCount - infoPageOffset * infoPage);
                                        ObjectLoader.setFont(backgroundImage);
                                        int titleHeight = ObjectLoader.getFontHeight();
                                        ObjectLoader.setFont(canvas);
                                        int textY = titleHeight + (70 - titleHeight - shown * ObjectLoader.getFontHeight() >> 1) - 4;
                                        ObjectLoader.drawLines(infoBuffer, indexBuffer, 1 + infoPageOffset * infoPage, shown, 2, textY, 4);
                                    }
                                    if(lastCommand == 2)
                                        fillRect(g, 0x50000000, 0, 0, Screen.width, 70);
                                    layer.drawFrame(4, Screen.width >> 1, 70, 0);
                                    ObjectLoader.setFont(backgroundImage);
                                    // toItemId below 0 means no name. infoLines then stays 1, so
                                    // the divider sits one font height down.
                                    int infoId = toItemId(selectedSlot);
                                    int infoLines = 1;
                                    if(infoId >= 0)
                                        infoLines = drawNumber(infoId, Screen.width - 4, 2, Screen.width - 5, 8);
                                    layer.drawFrame(4, Screen.width, 0 + ObjectLoader.getFontHeight() * infoLines + 1, 0);
                                    fillRect(g, 0x90000000, 0, Metrics.lowerY, Screen.width, 70);
                                    if(lastCommand == 2)
                                        fillRect(g, 0x50000000, 0, Metrics.lowerY, Screen.width, 70);
                                    short detailCount;
                                    if((detailCount = detailGlyphs[0]) > 0)
                                    {
                                        int shown = Math.min(detailPage, detailCount - detailPageOffset * detailPage);
                                        ObjectLoader.setFont(backgroundImage);
                                        int titleHeight = ObjectLoader.getFontHeight();
                                        ObjectLoader.setFont(canvas);
                                        int textY = Metrics.lowerY + titleHeight + (70 - titleHeight - shown * ObjectLoader.getFontHeight() >> 1) - 4;
                                        ObjectLoader.drawLines(detailBuffer, detailGlyphs, 1 + detailPageOffset * detailPage, shown, 2, textY, 4);
                                    }
                                    if(lastCommand == 0)
                                        fillRect(g, 0x50000000, 0, Metrics.lowerY, Screen.width, 70);
                                    layer.drawFrame(4, Screen.width >> 1, Metrics.lowerY, 0);
                                    ObjectLoader.setFont(backgroundImage);
                                    int detailId = toItemId(detailSlot);
                                    int detailLines = 1;
                                    if(detailId >= 0)
                                        detailLines = drawNumber(detailId, 2, Metrics.lowerY + 2, Screen.width - 5, 4);
                                    layer.drawFrame(4, 0, Metrics.lowerY + ObjectLoader.getFontHeight() * detailLines + 1, 0);
                                    drawSprite(g, 10, -1);
                                    break;
                                }

                                case 2:
                                {
                                    MapLayer layer = spriteSheets[2];
                                    if(borderHeight == 0 && musicOn)
                                    {
                                        g.setColor(0);
                                        g.fillRect(0, SoftKeyBar.top, SoftKeyBar.width, 22);
                                        int barY = SoftKeyBar.top;
                                        g.setColor(0);
                                        g.fillRect(0, barY, SoftKeyBar.width, 22);
                                        MapLayer.setGraphics(g);
                                        layer.drawFrame(4, Screen.width >> 1, barY, 0);
                                        if(!autoScroll)
                                            drawSprite(g, 0, 1);
                                        // While event 0x800 is active and bonus2 is 9, the hover
                                        // text shows only on odd blinkCounter values, which makes
                                        // it blink.
                                        if(hoverText != null && ((activeEvents & 0x800) == 0 || bonus2 != 9 || blinkCounter % 2 > 0))
                                        {
                                            ObjectLoader.setFont(canvas);
                                            // lift is taken from the canvas font before switching
                                            // fonts, so the label rises by the smaller line's
                                            // height less 2.
                                            int lift = ObjectLoader.getFontHeight() - 2;
                                            ObjectLoader.setFont(backgroundImage);
                                            ObjectLoader.drawText(hoverText, SoftKeyBar.labelX, SoftKeyBar.labelY - lift, 33);
                                            if(hasExtraLine != 0)
                                            {
                                                ObjectLoader.setFont(canvas);
                                                ObjectLoader.drawText(extraBuffer, SoftKeyBar.extraX, SoftKeyBar.extraY, 33);
                                            }
                                        }
                                        // 0x310000 is the same group of bits (65536, 1048576,
                                        // 2097152) that the event switch handles for bonus2 7.
                                        if((activeEvents & 0x310000) != 0 && bonus2 == 2)
                                        {
                                            spriteSheets[2].drawAnimation(7, scrollOffset2, 14, Screen.height - 14, 0);
                                            if(++scrollOffset2 >= 6)
                                                scrollOffset2 = 0;
                                        }
                                        // Once no events remain, the bar is drawn this frame and
                                        // then musicOn is cleared, so later frames skip it until
                                        // musicOn is set again.
                                        if(activeEvents == 0)
                                            musicOn = false;
                                    }
                                    drawMenuIcon(g);
                                    break;
                                }

                                case 3:
                                {
                                    renderFrame(g, 185, 4, 3);
                                    int rowY = 60;
                                    for(int n = 0; n < keyCodes.length; n++)
                                    {
                                        if(cursorColumn == n)
                                        {
                                            g.setColor(14407);
                                            g.fillRect(0, rowY - 1, Screen.width, 14);
                                        }
                                        ObjectLoader.setFont(cursorColumn == n ? highlightColor : canvas);
                                        drawIcon(keyCodes[n], Origin.x, rowY, 1);
                                        rowY += 14;
                                    }

                                    break;
                                }

                                case 4:
                                {
                                    fillRect(g, 0x22000000, 0, 0, Screen.width, Screen.height);
                                    MapLayer tabs = spriteSheets[12];
                                    MapLayer.setGraphics(g);
                                    // Frame 5 is drawn under the active tab frame as the tab
                                    // strip. Tabs are 32 px apart from x 16.
                                    tabs.drawFrame(5, 4, Viewport.top + 21, 0);
                                    tabs.drawFrame(activeTab, 4, Viewport.top + 21, 0);
                                    // A set bit in cursorLock animates that tab, raised by 10 px
                                    // when it is the active tab.
                                    for(int tab = 0; tab < 4; tab++)
                                        if((cursorLock & 1 << tab) != 0)
                                        {
                                            if(tab == activeTab)
                                                tabs.drawAnimation(1, cursorPhase, 16 + (tab << 5), Viewport.top - 10, 0);
                                            else
                                                tabs.drawAnimation(1, cursorPhase, 16 + (tab << 5), Viewport.top, 0);
                                        }

                                    switch(activeTab)
                                    {
                                    case 0:
                                        ObjectLoader.setFont(backgroundImage);
                                        drawX = Screen.width >> 1;
                                        drawY = Viewport.top + 21;
                                        drawY += 3;
                                        drawIcon(196 + activeTab, drawX, drawY, 1);
                                        drawY += 24;
                                        ObjectLoader.setFont(backgroundImage);
                                        phaseTick = 20;
                                        // A slot value of -1 means empty. The second text is
                                        // appended only when slot 2 holds an id.
                                        if(itemSlots[0] == 1 && itemSlots[1] != -1)
                                        {
                                            drawIcon(204, 10, drawY, 4);
                                            ObjectLoader.setFont(highlightColor);
                                            drawY += phaseTick;
                                            ObjectLoader.loadString(itemSlots[1], textBuffer);
                                            if(itemSlots[2] != -1)
                                                textBuffer.concat(ObjectLoader.loadString(itemSlots[2], new Model()));
                                            ObjectLoader.wrapLines(textBuffer, glyphWidths, Viewport.textWidth);
                                            ObjectLoader.drawLines(textBuffer, glyphWidths, 1, glyphWidths[0], 18, drawY, 0);
                                        }
                                        drawSprite(g, -1, 3);
                                        break;

                                    case 1:
                                    {
                                        ObjectLoader.setFont(backgroundImage);
                                        int rowWidth = Screen.width - 8;
                                        drawX = Screen.width >> 1;
                                        drawY = Viewport.top + 21;
                                        drawY += 3;
                                        drawIcon(196 + activeTab, drawX, drawY, 1);
                                        int arrowX = rowWidth - 9;
                                        int arrowY = drawY + 12 + 3;
                                        int arrowBottom = Viewport.bottom;
                                        drawY += 24;
                                        ObjectLoader.setFont(highlightColor);
                                        phaseTick = 20;
                                        // Rows are 24 px apart, so 120 px of free height gives 5
                                        // rows, capped at the list size. cycleIndex + listCount
                                        // must not pass the end of itemOrder.
                                        listCount = (Viewport.bottom - drawY) / 24;
                                        if(listCount >= listSize)
                                            listCount = listSize;
                                        if(cursorIndex < listSize)
                                        {
                                            for(int row = cycleIndex; row < cycleIndex + listCount; row++)
                                            {
                                                ObjectLoader.loadString(itemIds[itemOrder[row]], textBuffer);
                                                int capacity = textBuffer.length();
                                                // The 10 extra characters cover the count and "X "
                                                // placed before the name.
                                                Model label = new Model(capacity + 10, 0);
                                                label.append(byteBuffer[itemOrder[row]]);
                                                label.append("X ");
                                                label.append(textBuffer);
                                                if(row == cursorIndex)
                                                {
                                                    g.setColor(1846318);
                                                    g.fillRect(7, drawY - 4, rowWidth - 8, phaseTick - 4);
                                                    g.setColor(0);
                                                    g.drawRect(7, drawY - 4, rowWidth - 8, phaseTick - 4);
                                                    drawScrollingText(g, label, 14, drawY - 2 + 1, 14, rowWidth - 8 - 10, backgroundImage, 4);
                                                } else
                                                {
                                                    fillRect(g, 0x33000000, 7, drawY - 4, rowWidth - 8, phaseTick - 4);
                                                    ObjectLoader.setFont(highlightColor);
                                                    // The clip is saved and restored so the 12 px cut
                                                    // applied to an unselected label does not affect
                                                    // later drawing.
                                                    int clip[] = new int[4];
                                                    clip[0] = g.getClipX();
                                                    clip[1] = g.getClipY();
                                                    clip[2] = g.getClipWidth();
                                                    clip[3] = g.getClipHeight();
                                                    g.setClip(14, drawY, rowWidth - 14, 12);
                                                    ObjectLoader.drawText(label, 14, drawY - 2 + 1, 4);
                                                    g.setClip(clip[0], clip[1], clip[2], clip[3]);
                                                }
                                                drawY += 24;
                                            }

                                        }
                                        if(listCount < cursorLimit && !editing)
                                            drawArrows(g, arrowX, arrowY, arrowBottom);
                                        ObjectLoader.setFont(backgroundImage);
                                        if(!editing && canUseItem(itemOrder[cursorIndex]))
                                            activate(ObjectLoader.loadString(216, null).concat(ObjectLoader.loadString(364, null)), drawX, Viewport.bottom + 4);
                                        if(editing)
                                        {
                                            drawPanel(g);
                                            break;
                                        }
                                        // -1 in iconAltIds means no alternative; only the first
                                        // four items have one, and they get soft keys 2 and 3.
                                        if(iconAltIds[itemOrder[cursorIndex]] != -1)
                                        {
                                            drawSprite(g, 2, 3);
                                            break;
                                        }
                                        drawSprite(g, -1, 3);
                                        break;
                                    }

                                    case 2:
                                    {
                                        ObjectLoader.setFont(backgroundImage);
                                        int rowWidth = Screen.width - 8;
                                        drawX = Screen.width >> 1;
                                        drawY = Viewport.top + 21;
                                        drawY += 3;
                                        drawIcon(196 + activeTab, drawX, drawY, 1);
                                        drawY += 24;
                                        ObjectLoader.setFont(canvas);
                                        phaseTick = 20;
                                        ObjectLoader.setFont(highlightColor);
                                        phaseTick = 20;
                                        // hudLayout has three rows, so cursorLimit must stay at 3
                                        // or below for the rows read here.
                                        listCount = (Viewport.bottom - drawY) / 24;
                                        if(listCount >= cursorLimit)
                                            listCount = cursorLimit;
                                        if(cursorIndex < cursorLimit)
                                        {
                                            for(int row = cycleIndex; row < cycleIndex + listCount; row++)
                                            {
                                                ObjectLoader.loadString(hudLayout[row][0], textBuffer);
                                                Model label = new Model(textBuffer.length(), 0);
                                                label.append(textBuffer);
                                                if(row == cursorIndex)
                                                {
                                                    g.setColor(1846318);
                                                    g.fillRect(7, drawY - 4, rowWidth - 8, phaseTick - 4);
                                                    g.setColor(0);
                                                    g.drawRect(7, drawY - 4, rowWidth - 8, phaseTick - 4);
                                                    drawScrollingText(g, label, 14, drawY - 2 + 1, 14, rowWidth - 8 - 10, backgroundImage, 4);
                                                } else
                                                {
                                                    fillRect(g, 0x33000000, 7, drawY - 4, rowWidth - 8, phaseTick - 4);
                                                    ObjectLoader.setFont(highlightColor);
                                                    ObjectLoader.drawText(label, 14, drawY - 2 + 1, 4);
                                                }
                                                drawY += 24;
                                            }

                                        }
                                        boolean showKeys = true;
                                        if(hasSidePanel)
                                        {
                                            MapLayer panel = spriteSheets[12];
                                            MapLayer.setGraphics(g);
                                            int panelOffset = panel.getFrameHeight(15);
                                            int barWidth = Screen.width - 56 - 4;
                                            g.setColor(1846318);
                                            g.fillRect(7, (Screen.height >> 1) - 50, rowWidth - 8, 100);
                                            g.setColor(0);
                                            g.drawRect(7, (Screen.height >> 1) - 50, rowWidth - 8, 100);
                                            panel.drawAnimation(0, progressFrame, Screen.width >> 1, (Screen.height >> 1) - 12, 0);
                                            // Each level above 7 takes away barWidth/29 px,
                                            // rounded down per level. With a 176 px screen,
                                            // barWidth is 116, so each level removes 4 px: level 8
                                            // leaves 112 and level 36 leaves 0.
                                            int fill = barWidth - barWidth / 29 * (sidePanelLevel - 7);
                                            if(sidePanelLevel > 7)
                                            {
                                                drawIcon(218, Screen.width >> 1, (Screen.height >> 1) - 25 + panelOffset + 12, 1);
                                                drawIcon(hudLayout[cursorIndex][0], Screen.width >> 1, (Screen.height >> 1) - 25 + panelOffset + 24, 1);
                                                g.setColor(0);
                                                g.fillRect(28, (Screen.height >> 1) + panelOffset + 12, Screen.width - 56, 7);
                                                g.setColor(0xff00);
                                                g.fillRect(30, (Screen.height >> 1) + panelOffset + 12 + 2, fill, 3);
                                                showKeys = false;
                                            } else
                                            {
                                                // Up to level 7 the font alternates between odd and
                                                // even levels, so the name flashes instead of
                                                // showing a bar.
                                                if(sidePanelLevel % 2 == 0)
                                                    ObjectLoader.setFont(backgroundImage);
                                                else
                                                    ObjectLoader.setFont(dataHolder);
                                                drawIcon(hudLayout[cursorIndex][0], Screen.width >> 1, (Screen.height >> 1) - 25 + panelOffset + 12, 1);
                                                drawIcon(219, Screen.width >> 1, (Screen.height >> 1) - 25 + panelOffset + 24, 1);
                                            }
                                        }
                                        ObjectLoader.setFont(backgroundImage);
                                        // The panel only hands out its soft keys when no side
                                        // panel is showing and the level has reached 0. Otherwise
                                        // the edit panel or the plain keys are used.
                                        if(sidePanelLevel <= 0 && !hasSidePanel)
                                        {
                                            if(editing)
                                            {
                                                drawPanel(g);
                                                break;
                                            }
                                            if(isLastPage)
                                                activate(ObjectLoader.loadString(215, null).concat(ObjectLoader.loadString(364, null)), drawX, Viewport.bottom + 4);
                                            else
                                                drawIcon(214, drawX, Viewport.bottom + 4, 3);
                                            drawSprite(g, 2, 3);
                                            break;
                                        }
                                        if(editing)
                                        {
                                            drawPanel(g);
                                            break;
                                        }
                                        if(showKeys)
                                            drawSprite(g, -1, 3);
                                        break;
                                    }

                                    case 3:
                                    {
                                        ObjectLoader.setFont(backgroundImage);
                                        int rowWidth = Screen.width - 8;
                                        drawX = Screen.width >> 1;
                                        drawY = Viewport.top + 21;
                                        drawY += 3;
                                        drawIcon(196 + activeTab, drawX, drawY, 1);
                                        drawY += 8;
                                        int arrowX = rowWidth - 9;
                                        int arrowY = drawY + 12 + 3;
                                        int arrowBottom = Viewport.bottom;
                                        drawY += 30;
                                        MapLayer icons = spriteSheets[12];
                                        MapLayer.setGraphics(g);
                                        ObjectLoader.setFont(backgroundImage);
                                        fillRect(g, -1425931774, 7, drawY - 4, rowWidth - 8, phaseTick - 4);
                                        drawIcon(255, 12, drawY - 2, 4);
                                        drawX += 24;
                                        int marked = 0;
                                        for(int n = 0; n < 3; n++)
                                            icons.drawFrame(30, drawX + n * 13, drawY - 1, 0);

                                        for(int n = 0; n < 5; n++)
                                        {
                                            if(selectedFlags[n])
                                            {
                                                // Marks are grouped by row: row 0 uses frame 25,
                                                // rows 1-2 use 26, rows 3-4 use 27. The list icons
                                                // below use the same grouping.
                                                if(n <= 0)
                                                    icons.drawFrame(25, drawX + marked * 13, drawY - 1, 0);
                                                else
                                                if(n > 0 && n < 3)
                                                    icons.drawFrame(26, drawX + marked * 13, drawY - 1, 0);
                                                else
                                                if(n >= 3 && n < 5)
                                                    icons.drawFrame(27, drawX + marked * 13, drawY - 1, 0);
                                                marked++;
                                            }
                                            // At most three marks are drawn, one over each of the
                                            // three empty slot frames above.
                                            if(marked >= 3)
                                                break;
                                        }

                                        drawY += 24;
                                        ObjectLoader.setFont(highlightColor);
                                        phaseTick = 20;
                                        listCount = (Viewport.bottom - drawY) / 24;
                                        drawX = 38;
                                        if(listCount >= cursorLimit)
                                            listCount = cursorLimit;
                                        if(cursorIndex < cursorLimit)
                                        {
                                            for(int row = cycleIndex; row < cycleIndex + listCount; row++)
                                            {
                                                ObjectLoader.loadString(menuIds[row], textBuffer);
                                                Model label = new Model(textBuffer.length(), 0);
                                                label.append(textBuffer);
                                                // The divider goes under row 4, splitting the first
                                                // five rows, which can be selected, from the rest.
                                                if(row == 4)
                                                {
                                                    g.setColor(9342606);
                                                    g.drawLine(10, drawY + 16, Screen.width - 16, drawY + 16);
                                                }
                                                if(row == cursorIndex)
                                                {
                                                    g.setColor(1846318);
                                                    g.fillRect(7, drawY - 4, rowWidth - 8, phaseTick - 4);
                                                    g.setColor(0);
                                                    g.drawRect(7, drawY - 4, rowWidth - 8, phaseTick - 4);
                                                    drawScrollingText(g, label, drawX, drawY - 2 + 1, drawX, rowWidth - 34, backgroundImage, 4);
                                                } else
                                                {
                                                    fillRect(g, 0x33000000, 7, drawY - 4, rowWidth - 8, phaseTick - 4);
                                                    ObjectLoader.setFont(highlightColor);
                                                    int clip[] = new int[4];
                                                    clip[0] = g.getClipX();
                                                    clip[1] = g.getClipY();
                                                    clip[2] = g.getClipWidth();
                                                    clip[3] = g.getClipHeight();
                                                    g.setClip(drawX, drawY, rowWidth - 10 - 48, 12);
                                                    ObjectLoader.drawText(label, drawX, drawY - 2 + 1, 4);
                                                    g.setClip(clip[0], clip[1], clip[2], clip[3]);
                                                }
                                                // Flagged rows 0-4 show their group frame, flagged
                                                // rows from 5 on show frame 29, and unflagged rows
                                                // show frame 28.
                                                if(row < 5 && isFlagSet2(row))
                                                {
                                                    if(row <= 0)
                                                        icons.drawFrame(25, 22, drawY - 1, 0);
                                                    else
                                                    if(row > 0 && row < 3)
                                                        icons.drawFrame(26, 22, drawY - 1, 0);
                                                    else
                                                    if(row >= 3 && row < 5)
                                                        icons.drawFrame(27, 22, drawY - 1, 0);
                                                } else
                                                if(row >= 5 && isFlagSet2(row))
                                                    icons.drawFrame(29, 22, drawY - 1, 0);
                                                else
                                                if(!isFlagSet2(row))
                                                    icons.drawFrame(28, 22, drawY - 1, 0);
                                                if(row < 5)
                                                {
                                                    if(isFlagSet2(row))
                                                        icons.drawFrame(31, arrowX - 4, drawY - 1, 0);
                                                    // Rows at or past the end of enabledIndices skip the
                                                    // hasSkill test and are offered whenever fewer than
                                                    // three are chosen.
                                                    if(row < mappedCount && !selectedFlags[row])
                                                        if(selectedCount != 3 && (row >= enabledIndices.length || hasSkill(enabledIndices[row])))
                                                        {
                                                            if(isFlagSet2(row))
                                                                icons.drawFrame(30, arrowX - 4, drawY - 1, 0);
                                                            else
                                                                icons.drawFrame(24, arrowX - 4, drawY - 1, 0);
                                                        } else
                                                        {
                                                            icons.drawFrame(24, arrowX - 4, drawY - 1, 0);
                                                        }
                                                }
                                                drawY += 24;
                                            }

                                        }
                                        if(listCount < cursorLimit)
                                            drawArrows(g, arrowX, arrowY + 24 + 6, arrowBottom);
                                        ObjectLoader.setFont(backgroundImage);
                                        // The prompt appears only where a toggle keeps between one
                                        // and three choices. With one chosen, only an unchosen row
                                        // can be added. With two, any row can change. With three,
                                        // only a chosen row can be removed.
                                        if(!editing && cursorIndex < 5 && isFlagSet2(cursorIndex) && (selectedCount == 1 && !selectedFlags[cursorIndex] || selectedCount == 2 || selectedCount == 3 && selectedFlags[cursorIndex]))
                                            activate(ObjectLoader.loadString(256, null).concat(ObjectLoader.loadString(364, null)), Screen.width >> 1, Viewport.bottom + 4);
                                        if(editing && isFlagSet2(cursorIndex))
                                        {
                                            drawPanel(g);
                                            break;
                                        }
                                        if(isFlagSet2(cursorIndex))
                                        {
                                            drawSprite(g, 2, 3);
                                            break;
                                        }
                                        drawSprite(g, -1, 3);
                                        break;
                                    }

                                    default:
                                        break;
                                    }
                                    break;
                                }

                                case 5:
                                    animateSprite(g);
                                    break;

                                case 6:
                                    renderFrame(g, 167, -1, 3);
                                    drawDialogBox(g, Screen.width >> 1, 50);
                                    break;

                                case 7:
                                    renderFrame(g, Integer.MIN_VALUE, 10, Integer.MIN_VALUE);
                                    drawIcon(184, Screen.width >> 1, Screen.height >> 1, 1);
                                    break;

                                case 8:
                                    renderFrame(g, 183, 4, 5);
                                    drawIcon(177, Screen.width >> 1, Screen.height >> 1, 1);
                                    break;

                                case 9:
                                    // borderHeight draws black bands of equal height at the top
                                    // and bottom.
                                    if(borderHeight > 0)
                                    {
                                        g.setColor(0);
                                        g.fillRect(0, 0, Screen.width, borderHeight);
                                        g.fillRect(0, Screen.height - borderHeight, Screen.width, borderHeight);
                                    }
                                    break;

                                case 10:
                                    paintList(g);
                                    break;

                                case 11:
                                    clearScreen(g);
                                    drawEditor(g);
                                    break;

                                case 12:
                                    drawTitle(g);
                                    break;

                                default:
                                    break;
                                }
                            modeIndex++;
                        }

                    }
                }
                drawOverlay(g);
                return;

            case 16:
                paintSubMenu(g);
                return;

            case 18:
            {
                clearScreen(g);
                int centerX = Screen.width >> 1;
                ObjectLoader.setFont(backgroundImage);
                drawIcon(180, centerX, 20, 1);
                ObjectLoader.setFont(canvas);
                drawIcon(177, Screen.width / 2, Screen.height / 2, 3);
                drawSprite(g, 4, 5);
                return;
            }

            case 19:
                currentScreen.paint(g);
                return;

            case 20:
                clearScreen(g);
                spriteSheets[36].drawFrame(0, 0, 0, 0);
                animateSprite(g);
                return;

            case 22:
                clearScreen(g);
                drawEditor(g);
                break;

            case 24:
                clearScreen(g);
                spriteSheets[36].drawFrame(0, 0, 0, 0);
                renderFrame(g, 169, -1, 3);
                openView(Layout.firstRow, Layout.rowCount);
                paintScroll(Screen.width >> 1, Layout.firstRow, Layout.rowCount, Layout.rowHeight);
                return;

            case 25:
                return;

            default:
                break;
            }
            return;
        }
        catch(Exception ignored)
        {
            // Any exception, including an index past the 200-entry actor buffers, abandons the
            // rest of this frame. inFrame is already cleared, so nothing is redrawn until a new
            // frame sets it.
            return;
        }
    }

    private static boolean paused = false;
    private static int state;
    private static boolean paused2 = false;
    private static Bitmap background;
    private static boolean inFrame;
    /**
     * The map image is tiled 32 px per grid cell, so these are its size in pixels.
     */
    private static int cameraX = gridCols << 5;
    private static int cameraY = gridRows << 5;
    /**
     * firstIndex and colIndex are the view's top-left corner in world pixels. Actor and marker
     * positions subtract them to get screen coordinates.
     */
    static int firstIndex;
    static int colIndex;
    private static boolean loaded;
    private static int mapTileX;
    private static int mapTileY;
    private static int mapBaseX;
    private static int mapBaseY;
    private static int animTick2;
    private static int cursorX = 0;
    private static int comboCount = 0;
    private static int animStepA;
    private static int animStepB;
    static Actor sprites[] = null;
    static int spriteCount2 = 0;
    static int blinkTick = 0;
    static Actor player;
    static Actor target;
    static int activeModes;
    private static Model textBuffer = new Model();
    private static short glyphWidths[] = new short[150];
    private static short itemSlots[] = new short[6];
    /**
     * itemIds, iconAltIds and byteBuffer each have 22 entries and are indexed by the same
     * itemOrder value.
     */
    public static final short itemIds[] = {
        277, 278, 279, 280, 281, 282, 283, 284, 285, 286,
        287, 288, 289, 290, 291, 292, 293, 294, 295, 296,
        297, 298
    };
    private static short iconAltIds[] = {
        299, 300, 301, 302, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1
    };
    static byte byteBuffer[] = new byte[22];
    private static int pendingOffset = Integer.MIN_VALUE;
    private static int chunksPerPage;
    private static int chunkIndex;
    private static int chunkCount;
    private static int selectedSlot;
    private static int infoPage;
    private static int infoPageOffset;
    private static Model infoBuffer = new Model();
    private static short indexBuffer[] = new short[150];
    private static int detailSlot;
    private static int detailPage;
    private static int detailPageOffset;
    private static Model detailBuffer = new Model();
    private static short detailGlyphs[] = new short[150];
    private static int lastCommand;
    private static int editMode;
    private static boolean soundOn = false;
    private static int hasExtraLine;
    private static Model hoverText = null;
    private static Model extraBuffer = new Model();
    private static boolean musicOn = true;
    private static int borderHeight = 0;
    public static final short menuIds[] = {
        227, 228, 230, 229, 231, 232, 233, 234, 235, 236,
        237, 238, 239, 240, 272, 273, 275, 276
    };
    private static boolean cursorHidden = false;
    private static int cursorColumn;
    private static short keyCodes[] = {
        173, 167, 168, 183
    };
    private static int activeTab;
    private static int cursorIndex;
    private static int cursorLimit;
    private static int enabledIndices[];
    private static int mappedCount;
    private static boolean selectedFlags[];
    private static int selectedCount;
    private static int drawX;
    private static int drawY;
    private static int cycleIndex;
    private static int listCount;
    private static int listSize;
    private static boolean isLastPage;
    private static boolean hasSidePanel;
    private static boolean editing;
    private static int sidePanelLevel;
    private static int itemOrder[];
    private static int phaseTick;
    private static int progressFrame;
    private static int cursorPhase;
    private static int cursorLock = 0;
    /**
     * The first value of each row is the string id drawn as that row's name.
     */
    private static int hudLayout[][] = {
        {
            278, 300, 1, 1, 13, 1, 10, 1, 7, 1,
            12, 1, 5
        }, {
            279, 301, 2, 1, 12, 1, 6
        }, {
            280, 302, 3, 1, 11, 1, 7, 1, 8, 1,
            9
        }
    };
    private static byte iconOffsets[][] = {
        {
            -1, -1
        }, {
            15, 1
        }, {
            15, 1, 7, -3, 10, -2, 12, -2
        }, {
            15, 1, 16, -1, 7, -3, 10, -2, 12, -2
        }, {
            16, -1, 7, -3, 10, -2, 12, -2
        }, {
            14, 1, 16, -1, 7, -3, 10, -2, 12, -2
        }
    };
    /**
     * These three buffers cap the number of actors handled per frame at 200.
     */
    private static short sortIndex[] = new short[200];
    private static int sortKey[] = new int[200];
    private static short hiddenIdx[] = new short[200];
    private static int hudTimer = 0;
    private static short typeIcons[] = {
        187, 205, 207, 208
    };
    private static short typeWidths[] = {
        4, 5, 4, 3, 4, 3, 2, 3
    };
    /**
     * There is one row per list type, selected through hpArray[stackTop]. typeIcons and the pairs
     * in typeWidths use the same order.
     */
    private static short actionTable[][] = {
        {
            205, 170, 167, 168, 169, 171
        }, {
            172, 165, 207, 208
        }, {
            209, 210, 211, 212, 213
        }, {
            309, 310, 311, 312, 313, 314, 315, 316, 317
        }
    };
    private static int stackTop;
    private static int scrollOffset;
    private static int blinkPhase;
    private static boolean allReady;
    /**
     * These arrays have four entries, so stackTop must stay between 0 and 3.
     */
    private static int hpArray[] = new int[4];
    private static int menuItemIndex[] = new int[4];
    private static byte byteRows[][];
    private static int itemCount;
    private static int cursorTick;
    private static Model messagePath;
    public static Object canvas;
    private static Object highlightColor;
    private static Object backgroundImage;
    private static Object dataHolder;
    private static int animOffset;
    static MapLayer spriteSheets[];
    private static int dialogIndex;
    private static int dialogCount;
    static int aiState;
    static boolean autoScroll;
    static int activeEvents;
    static int bonus2;
    private static int blinkCounter;
    private static int holdCounter;
    private static int scrollOffset2;
    public static int focusMask;
    private static MenuLoader currentScreen;
}
