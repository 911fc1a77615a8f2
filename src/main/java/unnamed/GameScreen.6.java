package unnamed;

/**
 * All screen state is held in static fields, so there is a single shared instance of this screen.
 */
public final class GameScreen implements Updatable, Drawable, Drawable2{
	private static boolean levelComplete=false;

	private static int state;

	private static boolean paused=false;

	private static Image background;
	private static final String[] saveKeys = {"HPDH_OPTIONS","HPDH_SAVE"};
	static int colIndex;
	private static boolean loaded;
	private static int subState;
	private static int cursorX=0;
	private static int comboCount=0;
	private static Actor _crosswire;
	private static int crosswireX;
	private static int crosswireY;
	static Actor[] sprites=null;
	static int blinkTick=0;
	private static Actor[] sprites2=null;
	static Actor player;
	static Actor target;
	static Actor companion;
	static Actor hoverSprite;
	static int activeModes;
	private static int lastKey;
	private static Model textBuffer = new Model();
	private static short[] glyphWidths=new short[50*3];
	private static short[] itemSlots=new short[6];
	public static final short[] itemIds=new short[]{277,278,279,280,281,282,283,284,285,286,287,288,289,290,291,292,293,294,295,296,297,298};
	private static boolean[] enabledActions=new boolean[]{true,true,true,false,true,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false};
	private static short[] iconAltIds=new short[]{299,300,301,302,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
	static byte[] byteBuffer=new byte[22];
	private static int editMode;
	private static int editValue;
	private static Model currentPath=null;
	private static int scrollY=-25;
	private static int animPhase=0;
	private static int selectedSlot2=14;
	// bit mask of the slots that can be chosen for the hover text
	private static int hasExtraLine;
	private static Model hoverText = null;
	private static Model extraBuffer = new Model();
	private static boolean musicOn=true;
	private static int activeItem=-1;
	private static int itemDelay =0;
	private static int pendingItem=-1;
	private static int menuState=0;
	private static int menuOffset=-36;
	private static int stepLimit=29;
	public static final short[] menuIds=new short[]{227,228,230,229,231,232,233,234,235,236,237,238,239,240,272,273,275,276};
	public static final short[] slotAlt=new short[]{241,242,244,243,245,246,247,248,249,250,251,252,253,254,-1,-1,-1,-1};
	public static int[] levelParams=null;
	public static int counter=0;
	public static int counter2;
	private static boolean cursorHidden=false;
	private static int activeTab;
	private static int lastSlot;
	private static int cursorIndex;
	private static int cursorLimit;
	private static int[] enabledIndices;
	private static int mappedCount;
	private static boolean[] selectedFlags;
	private static int selectedCount;
	private static int drawX;
	private static int drawY;
	private static int lastCursor;
	private static int listCount;
	private static int listSize;
	private static int scrollPos1=0;
	private static int scrollDelta=0;
	private static int scrollPos2=0;
	private static int holdSteps=0;
	private static int holdIndex=-1;
	private static int holdLimit=0;
	private static int rowHeight=0;
	private static int arrowDir=-1;
	private static int[] itemOrder;
	private static int phaseTick;
	private static int cursorLock=0;
	private static int[][] hudLayout=new int[][]{{278,300,1,1,13,1,10,1,7,1,12,1,5},{279,301,2,1,12,1,6},{280,302,3,1,11,1,7,1,8,1,9}};
	private static byte[][] iconOffsets=new byte[][]{{-1,-1},{15,1},{15,1,7,-3,10,-2,12,-2},{15,1,16,-1,7,-3,10,-2,12,-2},{16,-1,7,-3,10,-2,12,-2},{14,1,16,-1,7,-3,10,-2,12,-2}};
	private static int fadeMode;
	private static int fadeTarget;
	private static int fadeState;
	private static boolean fading=false;
	private static int dragX=0;
	private static int dragY=0;
	public static int comboCount2=0;
	public static Object canvas;
	private static Object highlightColor;
	private static Object backgroundImage;
	static MapLayer[] spriteSheets;
	static int aiState;
	static int detailIndex;
	static boolean autoScroll;
	public static int score;
	static int stage;
	static int stageTimer;
	private static boolean jumpAllowed;
	public static int bonus;

	private static void setEditValue(int value){
		// The value is ignored unless editMode is 1.
		if(editMode==1){
			editValue=value;
		}
	}
	private static void showProgress(int id, int current, int total) {
		Model label=new Model(50, 0);
		Model text=new Model();
		ObjectLoader.loadText(id, text);
		// This produces a label of the form "name 3 / 10".
		label.append(text);
		label.append(" ");
		label.append(current);
		label.append(" / ");
		label.append(total);
		Model progressText=label;
		setModeFlag(12);
		currentPath=progressText;
		animPhase=1;
	}

	private static void drawTitle(Graphics g) {
		if(animPhase!=0){
			int len=ObjectLoader.textWidth(currentPath)+8;

			// The box is centered and 8 pixels wider than the text. Its height is 25+scrollY,
			// which is zero at the initial scrollY of -25.
			fillRect(g, -1610612736,((Screen.width -len)>>1),0,len,25+scrollY);
			g.setColor(0);
			g.drawRect(((Screen.width -len)>>1),0,len,25+scrollY);


			ObjectLoader.drawText(currentPath, (Screen.width >> 1), 5+scrollY+ObjectLoader.lineHeight(),33);
		}
	}
	private static void selectFirstSlot(){
		// cycles through the 18 slots until one is set in the mask
		for(int i1=0;;i1=(i1+1)%18){
			if((hasExtraLine&1<<i1)!=0){
				selectedSlot2=i1;
				ObjectLoader.loadText(menuIds[selectedSlot2], extraBuffer);
				break;
			}
		}
	}
	static void setFrame(int itemId, int flags) {
		// With flags 0 no text is loaded, so hoverText stays null and no slot is selected.
		if(flags==0){
			itemId=-1;	
		}
		hoverText=null;
		hasExtraLine=flags;
		musicOn=true;
		if(itemId!=-1){
			ObjectLoader.loadText(itemId, hoverText=new Model());
			if(hasExtraLine!=0){
				selectFirstSlot();
			}

		}
	}
	static void setHoverText(Model text, int flags){
		hoverText=null;
		hasExtraLine=flags;
		musicOn=true;
		if(text!=null){
			hoverText=text;
			if(hasExtraLine!=0){
				selectFirstSlot();
			}

		}
	}
	private static void updateInput() {
		if(!autoScroll){
			if(hasFlagA(8912960))
			{

				changeAnimation(12);
				changeAnimation(2);
				setModeFlag(3);
			}
			else if(hasFlagA(32)){
				changeAnimation(12);
				changeAnimation(2);
				setModeFlag(4);
			}
			else if(hoverText!=null && hasExtraLine!=0 && (player.flags&0x100)==0){
				if(hasFlagI(4112)){
					if(target != null && target.type!=12 && (player.state!=3 && player.state!=6
							&& player.state!=4 && player.state!=5 && player.state!=7))
					{

						player.selectItem(selectedSlot2);
					}
				}
				if(hasFlagA(128)){
					if(target!=null && target.type==12){
						// The search starts after the current entry and wraps around. If every
						// entry is -1, it stops back at counter, and the check below skips the
						// update.
						for(int i1=1;i1<=levelParams.length;++i1){
							if(levelParams[(counter+i1)%levelParams.length]!=-1){
								counter=(counter+i1)%levelParams.length;
								break;
							}
						}
						if(levelParams[counter]!=-1){
							setHoverText(target.getLabel(), 1<<levelParams[counter]);
						}
						musicOn=true;
					}
				}
			}
			// Icons slide in 12 pixels per tick from -36 to 0, so entry takes three ticks before
			// state 2. Key 131072 triggers state 3, which fires the action once and returns to 2
			// on the next tick. State 4 slides the icon out and then starts any queued item.
			switch(menuState){
			case 1:
				if(menuOffset<0){
					menuOffset+=12;
				}else{
					menuOffset=0;	
					handleEvent(2);
				}
				if(hasFlagI(131072)){
					handleEvent(3);
				}

				break;
			case 2:
				if(hasFlagI(131072)){
					handleEvent(3);
				}
				break;
			case 3:
				handleEvent(2);
				break;
			case 4:
				if(menuOffset>-36){
					menuOffset-=12;
					break;
				}
				menuOffset=-36;

				handleEvent(0);

				if(pendingItem!=-1){
					handleEvent(1);
					activeItem=pendingItem;
					pendingItem=-1;
				}
				break;
			default:
			}
		}
	}
	private static void resetMenuState() {
		activeItem=-1;
		itemDelay =0;
		pendingItem=-1;
		menuState=0;
		// -36 is the hidden position of the icon, the same point the slide-out stops at.
		menuOffset=-36;	
	}
	private static boolean isUnlocked(int index){
		if((stepLimit&1<<index)!=0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Action 1 requests an item's icon, and any other action releases it. A request is ignored
	 * unless the item's bit is set in stepLimit. When the menu is idle the icon shows at once.
	 * Otherwise it replaces the current icon only if its priority is at least itemDelay, by
	 * sliding the current icon out and queueing the new one.
	 */
	private static void queueMenuItem(int item, int action, int priority){
		if(action==1){
			if((stepLimit&1<<item)==0){
				return;
			}
			if(menuState==0){
				handleEvent(1);
				activeItem=item;
				pendingItem=-1;
				itemDelay =priority;
				return;
			}
			if(activeItem!=item && pendingItem!=item && itemDelay <=priority){
				handleEvent(4);
				pendingItem=item;
				itemDelay =priority;
				return;
			}
		}
		else{
			if(activeItem==item && menuState!=0){
				itemDelay =0;
				handleEvent(4);
			}
			if(pendingItem==item){
				pendingItem=-1;
			}
		}
	}
	private static void handleEvent(int newState) {
		menuState = newState;
		// Actions run only on entering state 3. Items 0 and 3 then release themselves, which
		// slides their icon out.
		if(newState == 3){
			switch(activeItem){
				case 0:
					markDisabled(64);
					applyItemEffect(1);
					queueMenuItem(0, 2, 3);
					break;
				case 2:
					markDisabled(4096);
					setPhase(3);
					break;
				case 3:
					setPhase(0);
					queueMenuItem(3, 2, 3);
					break;
				case 4:
					if(!player.isBusy()){
						player.activate();
					}
					break;
				default:
				break;
			}
		}
	}
	private static void drawMenuIcon(Graphics g){
		int index;
		index=Integer.MIN_VALUE;
		switch(menuState){
		case 1:
		case 2:
		case 4:
			// Each item owns two frames: the even one while shown, and the odd one in the tick its
			// action fires. Integer.MIN_VALUE means no icon is drawn.
			index=0+(activeItem<<1);break;
		case 3:
			index=0+(activeItem<<1)+1;break;
		default:
		}
        if(index!=Integer.MIN_VALUE){
        	MapLayer layer=spriteSheets[10];
        	MapLayer.prepare(g);
        	layer.drawFrame(index, menuOffset, MenuLayout.iconY, 0);
        }		
		
	}
	private static boolean isFlagSet2(int bit){
		if((counter2&1<<bit)!=0){
			return true;
		}else{
			return false;
		}
	}
	private static boolean hasSkill(int bit){
		if((player.attributes[10]&1<<bit)!=0){
			return true;
		}else{
			return false;
		}
	}
	static int lowestSetBit(int mask){
		for(int i1=0;i1<18;++i1){
			if((mask&1<<i1)!=0){
				return i1;
			}
		}
		// Integer.MIN_VALUE means none of bits 0 to 17 is set.
		return Integer.MIN_VALUE;
	}
	static int indexToMask(int index){
		// Index 18 or above yields Integer.MIN_VALUE instead of a mask.
		if(index<18){
			return 1<<index;
		}else{
			return Integer.MIN_VALUE;
		}	
	}

	private static void clearPendingBit(int bit){
		cursorLock&=~(1<<bit);		
	}
	private static void drawScrollingText(Graphics g, Model text, int posX, int posY, int clipX, int clipW, Object font, int anchor){
		ObjectLoader.setFont(font);
		scrollDelta=-ObjectLoader.textWidth(text);
		if(ObjectLoader.textWidth(text)<clipW){
			ObjectLoader.drawText(text, posX, posY, anchor);
		}else{
			// two copies of the text scroll left, each restarting behind the other
			if(scrollPos1==0){
				scrollPos2=scrollPos1-scrollDelta+40;
			}
			if(scrollPos1>scrollDelta){
				--scrollPos1;
				--scrollPos1;
			}else{
				scrollPos1=scrollPos2-scrollDelta+40;
			}
			if(scrollPos2>scrollDelta){
				--scrollPos2;
				--scrollPos2;
			}else{
				scrollPos2=scrollPos1-scrollDelta+40;
			}
			int[] clip=new int[4];
			clip[0]=g.getClipX();
			clip[1]=g.getClipY();
			clip[2]=g.getClipWidth();
			clip[3]=g.getClipHeight();
			g.setClip(clipX,0,clipW-clipX,Screen.height);
			ObjectLoader.drawText(text, clipX+scrollPos1, posY, 4);
			ObjectLoader.drawText(text, clipX+scrollPos2, posY, 4);
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
		}
		
	}

	private static void drawPanel(Graphics g) {
		int id=-1;
		int altId=-1;
		switch(activeTab){
			case 0:
				id=-1;
				altId=-1;
				break;
			case 1:
				id=itemIds[itemOrder[cursorIndex]];
				altId=iconAltIds[itemOrder[cursorIndex]];
				break;
			case 2:
				id=hudLayout[cursorIndex][0];
				altId=hudLayout[cursorIndex][1];
				break;
			case 3:
				id=menuIds[cursorIndex];
				altId=slotAlt[cursorIndex];
				break;
		}
		ObjectLoader.setFont(backgroundImage);
		int w=Screen.width -8;
		drawX=Screen.width>>1;
		drawY=21+Hud.barHeight+4;
		drawY+=24;
		int y=drawY;
		int h=(Screen.height>>1)+(Screen.height>>4);
		g.setColor(0x001C2C2E);
		g.fillRect(7,drawY-4,w-8,h);
		g.setColor(0);
		g.drawRect(7,drawY-4,w-8,h);
		ObjectLoader.setFont(canvas);
		phaseTick=16;
		if(id!=-1){
			drawY+=4;
			drawScrollingText(g,ObjectLoader.loadText(id, textBuffer),10,drawY,10,w-8-10,canvas,4);
			ObjectLoader.setFont(highlightColor);
		}
		drawY+=phaseTick;
		if(altId!=-1){
			ObjectLoader.loadText(altId, textBuffer);
			Model model;
			if(activeTab==2){
				model=new Model(300+textBuffer.length(),textBuffer.getFlags());
			}else{
				model=new Model(textBuffer.length(),textBuffer.getFlags());
			}
			model.append(textBuffer);
			if(activeTab==2){
				// From element 3 on, each row holds pairs of (count, index into itemIds). The
				// inner i1++ consumes the second entry of each pair. The model was sized 300
				// characters larger to make room for these lines.
				for(int i1=3;i1<hudLayout[cursorIndex].length;i1++){
					model.append("|  ");
					model.append(hudLayout[cursorIndex][i1]);
					model.append("X ");
					i1++;
					ObjectLoader.loadText(itemIds[hudLayout[cursorIndex][i1]], textBuffer);
					model.append(textBuffer);
				}
			}
			short[] bufferArray;
			bufferArray=ObjectLoader.wrapText(model, null, w-32);
			int line2;
			// Element 0 of the wrapped array is the line count, at 12 pixels per line. If the text
			// is too tall, it is paged at h/12-1 lines per page, and holdIndex is the 1-based
			// first line of page holdSteps. For example, with h=180 and 30 lines there are 14
			// lines per page and holdLimit is 2. The last page starts at line 29 and shows 30%14=2
			// lines.
			if(bufferArray[0]*12 > h){
				line2=h/12-1;
				holdLimit=bufferArray[0]/line2;
				holdIndex=holdSteps*line2+1;
				if(holdSteps==holdLimit){
					line2=bufferArray[0]%line2;
				}
			}else{
				line2=bufferArray[0];
				holdIndex=holdSteps*line2+1;
			}
			ObjectLoader.drawLines(model, bufferArray, holdIndex, line2, 18, drawY, 0);
			drawY+=12*bufferArray[0];
			if(holdLimit>0){
				g.fillRect(w-8,y+8,8,h-24);
				rowHeight=(h-24)/(holdLimit+1);
				g.setColor(0x001C2C2E);
				g.fillRect(w-7,y+9+(rowHeight*holdSteps),6,rowHeight-2);
				int bottom=y+h-16;
				if(arrowDir!=-1){
					g.setColor(0);
					if(arrowDir==0){
						int arrowY=y+h-16;
						g.drawLine(w-8,arrowY+2,w,arrowY+2);
						g.drawLine((w+w-8)/2, arrowY+11, w-8, arrowY+2);
						g.drawLine((w+w-8)/2, arrowY+11, w, arrowY+2);
						arrowDir=-1;
					}else if(arrowDir==1){
						g.drawLine((w+w-8)/2, y-2, w-8, y+8-3);
						g.drawLine(w-8, y+8-3, w, y+8-3);
						g.drawLine((w+w-8)/2, y-2, w, y+8-3);
						arrowDir=-1;
					}
				}else{
					g.setColor(0);
					g.fillTriangle((w+w-8)/2, y-2, w, y+8-3, w-8, y+8-3);
					g.fillTriangle(w-8, bottom+2, (w+w-8)/2, bottom+11, w, bottom+2);
				}
			}
		}
		drawSprite(g,-1,3);
	}
	private static void drawArrows(Graphics g, int x, int y, int y2){
		if(listCount<cursorLimit){
			MapLayer layer=spriteSheets[12];
			MapLayer.prepare(g);
			// The up and down arrows appear only when the list is longer than what is shown, and
			// only when the cursor can still move that way.
			if(cursorIndex>0){
				layer.drawFrame(13, x, y, 0);
			}
			if(cursorIndex<cursorLimit-1){
				layer.drawFrame(14, x, y2, 0);
			}
		}	
	}
	private static void initSubView(){
		clearPendingBit(lastSlot);
		switch(activeTab){
			case 0:{
				int width_3 =20;
				Model m=null;
				int size;
				for(int i1=0;i1<2;++i1){
					int index;
					index = i1* 3;
					// itemSlots is read as two groups of three. A group counts when its first
					// entry is 1 and its second, a text id, is not -1.
					if(itemSlots[index]==1 && itemSlots[index +1]!=-1){
						size = width_3 + ObjectLoader.loadText(204, null).length();
						width_3 =size;
						m=ObjectLoader.loadText(itemSlots[index +1], null);
						width_3 +=m.length();
					}
				}
				Model scrollText = null;
				if(m != null){
					scrollText = new Model(width_3,m.getFlags());
				}
				// This pass repeats the condition of the sizing pass above, so scrollText is never
				// null when append is reached.
				for(int i1=0;i1<2;++i1){
					int index;
					index=i1*3;
					if(itemSlots[index]==1 && itemSlots[index+1]!=-1){
						scrollText.append(ObjectLoader.loadText(204, null));
						scrollText.append("||");
						scrollText.append(ObjectLoader.loadText(itemSlots[index+1], null));
						scrollText.append("|||");
						}
				}
				if(scrollText!=null){
					initScroll(scrollText,Screen.width-16,Hud.viewHeight-45-24);
				}
			}
			break;
			case 1:
				cursorIndex=0;
				lastCursor=0;
				buildListIndices();
				break;
			case 2:
				cursorIndex=0;
				lastCursor=0;
				cursorLimit=hudLayout.length;
				break;
			case 3:
				cursorIndex=0;
				lastCursor=0;
				mappedCount=5;
				int skillCount=0;
				for(int i1=0;i1<14;++i1){
					if(isFlagSet2(i1)){
						++skillCount;
					}
				}
				int index=0;
				int[] unlocked=new int[14];
				for(int i1=0;i1<14;++i1){
					if(isFlagSet2(i1)){
						unlocked[index]=i1;
						++index;
					}
				}
				enabledIndices=new int[skillCount];
				for(int i1=0;i1<skillCount;++i1){
					enabledIndices[i1]=unlocked[i1];
				}
				selectedFlags=new boolean[5];
				cursorLimit =14;
				
				//check against level params
				selectedCount=0;
				for(int i1=0;i1<selectedFlags.length;++i1){
					selectedFlags[i1]=false;
				}
				// Each levelParams entry is a slot index below 5, or -1 for unused. If no entry
				// names an unlocked slot, slot 0 is forced into the first entry, so at least one
				// is always selected.
				for(int i1=0;i1<levelParams.length;++i1){
					if(isFlagSet2(levelParams[i1]) && levelParams[i1]!=-1){
						selectedFlags[levelParams[i1]]=true;
						++selectedCount;
					}	
				}
				if(selectedCount==0){
					levelParams[0]=0;
					selectedCount=1;
					selectedFlags[levelParams[0]]=true;
				}
				break;
		}
	}
	private static void applyItemEffect(int slot){
		boolean useCount=false;
		boolean removeItem=false;
		switch(slot){
			case 0:
				setPhase(3);
				removeItem=true;
				break;
			case 1:
				player.values[3]=125;
				player.values[5]=1;
				useCount=true;
				removeItem=true;
				break;
			case 2:
				markDisabled(256);
				player.attributes[11]=300;
				useCount=true;
				removeItem=true;
				break;
			case 4:
				if(player.values[5]==1){
					player.values[3]+=10;
				}else{
					player.values[3]=(byte)(player.values[2]+10);
				}
				// capped at 125, read as unsigned
				if((player.values[3]&0xff)>125){
					player.values[3]=125;
					removeItem=true;
				}
				player.values[5]=1;
				adjustCounter(slot, -1);
				useCount=false;
				break;
			default:
				break;
		}
		if(useCount){
			// Only items 1 and 2 spend a count here and spawn a rising effect sprite. Item 4
			// spends its count above and shows no effect.
			adjustCounter(slot, -1);
			Actor affect=obtainSprite(13);
			affect.init(player.x,player.y-26, 10, itemIds[slot]);
			affect.setMotion(-1,2,1);
			registerSprite(affect);
		}
		if(removeItem){
			// Finishing an item only changes the player's animation and input while state is 14.
			if(state==14){
				changeAnimation(4);
				if(lastKey==13){
					setModeFlag(2);
				}
				if(player.attributes[2]==11){
					player.setAction(7);
					changeAnimation(0);
				}
				jumpAllowed=false;
				resetInput(0);
			}
		}
	}
	private static boolean canUseItem(int item){
		switch(item){
			case 0:
			if(aiState!=0 || player.isBusy()){
				return false;
			}
			break;
			case 1:
			if(player.values[2]==125){
				return false;
			}
			else if(player.values[5]==1 && player.values[3]>player.values[2]){
				return false;
			}
			break;
			case 2:
			if(player.hasEffect()){
				return false;
			}
			break;
			case 4:
			if((player.values[2]>=125 || player.values[3]>=125)){
				return false;
			}
			break;
			default:
				break;
		}
		// Besides the per-item checks above, an item must also be enabled in enabledActions.
		if(enabledActions[item]){
			return true;
		}else{
			return false;
		}
	}
	
	private static void buildListIndices(){
		int x2;
		x2=0;
		int[] index;
		index=new int[22];
		// Only items with a count above 0 are listed. cursorLimit follows the list length.
		for(int i1=0;i1<22;++i1){
			if(byteBuffer[i1]>0 && itemIds[i1]!=-1){
				index[x2]=i1;
				++x2;
			}
		}
		listSize=x2;
		cursorLimit=x2;
		itemOrder=null;
		itemOrder=new int[listSize];
		for(int i1=0;i1<listSize;++i1){
			itemOrder[i1]=index[i1];
		}
	}
	private static void initSkillLevels(int a1){
		fillPattern(byteBuffer);
		byteBuffer[1]=1;
		byteBuffer[2]=1;
		byteBuffer[3]=2;
		byteBuffer[16]=1;
		byteBuffer[21]=1;
		byteBuffer[0]=1;
		byteBuffer[7]=3;
		byteBuffer[10]=2;
		byteBuffer[12]=2;
		byteBuffer[20]=1;
		// pairs of (slot, change); -1 marks no change
		byte[] index=iconOffsets[a1];
		for(int i1=0;i1<index.length;i1+=2){
			if(index[i1]!=-1){
				byteBuffer[index[i1]]+=index[i1+1];
			}
		}
	}
	private static void startFade(boolean fadeIn, int duration){
		fadeTarget=duration;
		fading=true;
		if(fadeIn){
			fadeMode=0;
			changeAnimation(2);
			fadeState=1;
		}else{
			fadeMode=4;
			loaded=true;
			fadeState=2;
		}
		changeState(26);
	}
	private static void drawFadeBars(Graphics g){
		if(fadeState!=0){
			// Division comes first, so each bar grows by an eighth of the height per fadeMode
			// step. With a height of 320, fadeMode 4 gives two 160-pixel bars that cover the whole
			// screen.
			int bar=Screen.height/2/4*fadeMode;
			g.setColor(fading?-16777216:-1);
			g.fillRect(0,0,Screen.width,bar);
			g.fillRect(0,Screen.height-bar,Screen.width,bar);	
		}
	}
	private static int drawLineEntry(int y, int nameId, Model m, int newDragY){
		// dragX keeps the largest value ever passed, including negative ones. A negative value
		// draws nothing.
		if(dragX<newDragY){
			dragX=newDragY;	
		}
		if(newDragY<0){
			return y;
		}
		ObjectLoader.loadText(nameId, textBuffer);
		ObjectLoader.wrapText(textBuffer,glyphWidths, TextLayout.lineWidth);
		int textHeight=glyphWidths[0]*ObjectLoader.lineHeight();
		// An entry that would reach into the bottom 40 pixels is skipped, and y is returned
		// unchanged.
		if(y+textHeight+11>Screen.height-40){
			return y;
		}
		ObjectLoader.drawLines(textBuffer,glyphWidths, 1 ,glyphWidths[0],11,y,4);
		ObjectLoader.drawText(m, Screen.width-20, y+((textHeight-ObjectLoader.lineHeight())>>1), 8);
		dragY=newDragY;
		y+=textHeight;
		y+=11;
		return y;
	}
}
