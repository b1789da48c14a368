/*
 * Keeps one pile of cards as a doubly linked list threaded through SolitaireGame.nextCard and
 * prevCard, which are indexed by card number; headIndex and tailIndex are its ends. The list
 * splits into primaryCount cards at the bottom and secondaryCount cards on top, and the push and
 * pop methods keep these counts in step with size. canAccept tests a dropped card against the rule
 * bits in flags, and refresh recomputes how many top cards may be picked up. paint calls
 * layoutItems, which stores each card's drawing offset in the upper bits of
 * SolitaireGame.cardValues; processInput reads those offsets back, so its hit testing follows the
 * most recent paint.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemChain {
	public int kind;
	public int id;

	/**
	 * Cards at the bottom of the chain; paint draws them with value 0 in place of their own value.
	 */
	public int primaryCount;
	public int secondaryCount;
	public int size;
	/**
	 * Card numbers of the bottom and top cards, or -1 when the chain is empty.
	 */
	public int headIndex;
	public int tailIndex;
	/**
	 * Rule bits read by canAccept, refresh, matchesPair and countMovable calls.
	 */
	public int flags;
	public int maxCount;
	public int leftLink;
	public int rightLink;
	public int upLink;
	public int downLink;

	public int coverIndex;
	public int originX;
	public int originY;
	/**
	 * Layout bits that choose the branch taken in layoutItems and paint; 0x2 hides the chain.
	 */
	public int renderFlags;
	public int drawX;
	public int drawY;
	public int posX;
	public int posY;
	public int anchorX;
	public int anchorY;
	/**
	 * For layout 0x20, cards before this index share one x position. For layout 0x40, it is the
	 * number of back cards painted. For kind 2, refresh clamps it to size - 1.
	 */
	public int scrollOffset;
	/**
	 * Number of cards, counted down from the top, that may be picked up; refresh sets it.
	 */
	public int selectableCount;
	/**
	 * Number of top cards currently picked, kept between 0 and selectableCount.
	 */
	public int focusDepth;
	public int layoutFlags;
	public int extraOffset;
	public int offsetX;
	public int offsetY;
	public int baseY;

	/**
	 * refresh does nothing unless this is set, and every method that changes the cards or counts
	 * sets it.
	 */
	public boolean dirty;

	public ItemChain(int id) {
		this.kind = 0;
		this.id = id;
		this.primaryCount = 0;
		this.secondaryCount = 0;
		this.size = 0;
		this.extraOffset = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.leftLink = -1;
		this.rightLink = -1;
		this.upLink = -1;
		this.downLink = -1;
		this.headIndex = -1;
		this.tailIndex = -1;
		// Starting dirty makes the first refresh compute selectableCount and baseY.
		this.dirty = true;
	}

	public final void configure(int kind, int flags, int maxCount) {
		this.kind = kind;
		this.flags = flags;
		this.maxCount = maxCount;
	}

	/**
	 * Only the chain's own fields are cleared. Links left in SolitaireGame.nextCard and prevCard
	 * are rewritten when the cards are next placed.
	 */
	public final void reset() {
		this.primaryCount = 0;
		this.secondaryCount = 0;
		this.size = 0;
		this.headIndex = -1;
		this.tailIndex = -1;
		this.selectableCount = 0;
		this.focusDepth = 0;
		this.extraOffset = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.posX = this.originX;
		this.posY = this.originY;
		this.baseY = this.posY;
		this.dirty = true;
	}

	/**
	 * Moves the split so that the top count cards become secondary. For example, size 7 with count
	 * 3 gives secondary 3 and primary 4, and count 10 is cut to 7, leaving primary 0.
	 */
	public final void turnTop(int count) {
		this.secondaryCount = count;
		if (this.secondaryCount > this.size) {
			this.secondaryCount = this.size;
		}
		this.primaryCount = (this.size - this.secondaryCount);
		this.dirty = true;
	}

	public final void setOrigin(int x, int y, int renderFlags) {
		this.originX = x;
		this.posX = x;
		this.originY = y;
		this.posY = y;
		this.baseY = this.posY;
		this.renderFlags = renderFlags;
	}

	public final boolean isEmpty() {
		if (this.size == 0) {
			return true;
		}
		return false;
	}

	private boolean isFull() {
		if (this.size >= this.maxCount) {
			return true;
		}
		return false;
	}

	/**
	 * Appends the card at the tail. The card's old neighbours are not relinked, so it must already
	 * be out of any other chain.
	 */
	public final void placeCard(int card, boolean primary) {
		if (this.size == 0) {
			this.headIndex = card;
			this.tailIndex = card;
			SolitaireGame.nextCard[card] = -1;
			SolitaireGame.prevCard[card] = -1;
		} else {
			SolitaireGame.nextCard[this.tailIndex] = card;
			SolitaireGame.prevCard[card] = this.tailIndex;
			SolitaireGame.nextCard[card] = -1;
			this.tailIndex = card;
		}
		if (primary) {
			this.primaryCount += 1;
		} else {
			this.secondaryCount += 1;
		}
		this.size += 1;
		this.dirty = true;
	}

	/**
	 * Removes the tail card and fully unlinks it. The count taken off is secondary while any
	 * secondary cards remain, since those are the top cards. Returns -1 when the chain is empty.
	 */
	public final int popCard() {
		if (this.size > 0) {
			int card = this.tailIndex;
			if (this.size == 1) {
				this.headIndex = -1;
				this.tailIndex = -1;
			} else {
				this.tailIndex = SolitaireGame.prevCard[card];
				SolitaireGame.nextCard[this.tailIndex] = -1;
			}
			this.size -= 1;
			if (this.secondaryCount > 0) {
				this.secondaryCount -= 1;
			} else {
				this.primaryCount -= 1;
			}
			SolitaireGame.prevCard[card] = -1;
			SolitaireGame.nextCard[card] = -1;
			this.dirty = true;
			return card;
		}
		return -1;
	}
	
	/**
	 * Appends a run already linked through nextCard from first. It walks count - 1 links to find
	 * the run's last card and cuts the list after it. For example, count 3 with first → a → b
	 * makes b the new tail.
	 */
	public final void pushRun(int first, int count, boolean primary) {
		if (this.size == 0) {
			this.headIndex = first;
			SolitaireGame.prevCard[first] = -1;
		} else {
			SolitaireGame.nextCard[this.tailIndex] = first;
			SolitaireGame.prevCard[first] = this.tailIndex;
		}
		int last = first;
		for (int i = 1; i < count; i++) {
			last = SolitaireGame.nextCard[last];
		}
		this.tailIndex = last;
		SolitaireGame.nextCard[last] = -1;
		if (primary) {
			this.primaryCount += count;
		} else {
			this.secondaryCount += count;
		}
		this.size += count;
		this.dirty = true;
	}

	/**
	 * Walks count - 1 steps back from the tail to find the run's first card. The run stays linked
	 * forward from that card, so pushRun can attach it elsewhere. prevCard[first] is left as it
	 * is, and pushRun overwrites it.
	 */
	public final int popRun(int count) {
		int first = this.tailIndex;
		for (int i = 1; i < count; i++) {
			first = SolitaireGame.prevCard[first];
		}
		this.tailIndex = SolitaireGame.prevCard[first];
		if (this.tailIndex >= 0) {
			SolitaireGame.nextCard[this.tailIndex] = -1;
		}
		this.secondaryCount -= count;
		this.size -= count;
		// The run took primary cards as well. For example, secondary 2, size 5 and count 3 give
		// secondary -1 and size 2, which becomes primary 2 and secondary 0.
		if (this.secondaryCount < 0) {
			this.primaryCount = this.size;
			this.secondaryCount = 0;
		}
		if (this.size == 0) {
			this.headIndex = -1;
			this.tailIndex = -1;
		}
		this.dirty = true;
		return first;
	}

	/**
	 * Rank is the low byte of the card value and suit is bits 8–9. Bits 0x60000 refuse every drop,
	 * 0x10000 allows one card only, and 0x80000 caps the run at SolitaireGame.countMovable. A full
	 * chain refuses everything.
	 */
	public final boolean canAccept(int card, int count) {
		if ((this.flags & 0x60000) != 0) {
			return false;
		}
		if (((this.flags & 0x10000) != 0) && (count > 1)) {
			return false;
		}
		if ((this.flags & 0x80000) != 0) {
			if (count > SolitaireGame.countMovable(this.id, (this.flags & 4) == 0)) {
				return false;
			}
		}
		if (isFull()) {
			return false;
		}
		int value = SolitaireGame.cardValues[card];
		int rank = value & 0xFF;
		int suit = value >> 8 & 0x3;
		// Empty chain: bit 0x2 needs rank 1, 0x4 rank 13, 0x8 rank 12, 0x10 rank 11, and 0x20
		// refuses any card.
		if (isEmpty()) {
			if (((this.flags & 0x2) != 0) && (rank != 1)) {
				return false;
			}
			if (((this.flags & 0x4) != 0) && (rank != 13)) {
				return false;
			}
			if (((this.flags & 0x8) != 0) && (rank != 12)) {
				return false;
			}
			if (((this.flags & 0x10) != 0) && (rank != 11)) {
				return false;
			}
			if ((this.flags & 0x20) != 0) {
				return false;
			}
		} else {
			// The card is compared with the current top card. Bit 0x100 needs rank one higher,
			// 0x200 one lower, and 0x1000 the same suit. 0x2000 needs suit bit 1 to differ, and
			// 0x4000 needs the ranks to sum to 13, so a 5 takes an 8.
			int topValue = SolitaireGame.cardValues[this.tailIndex];
			int topRank = topValue & 0xFF;
			int topSuit = topValue >> 8 & 0x3;
			if (((this.flags & 0x100) != 0) && (rank != topRank + 1)) {
				return false;
			}
			if (((this.flags & 0x200) != 0) && (rank != topRank - 1)) {
				return false;
			}
			if ((this.flags & 0x400) != 0) {
				int diff = rank - topRank;
				if (diff < 0) {
					diff = -diff;
				}
				// With 0x800, a difference of 12 also counts as adjacent, so ranks 1 and 13 may
				// meet.
				if ((this.flags & 0x800) != 0) {
					if ((diff != 1) && (diff != 12)) {
						return false;
					}
				} else if (diff != 1) {
					return false;
				}
			}
			if (((this.flags & 0x1000) != 0) && (suit != topSuit)) {
				return false;
			}
			if (((this.flags & 0x2000) != 0) && ((suit & 0x2) == (topSuit & 0x2))) {
				return false;
			}
			if (((this.flags & 0x4000) != 0) && (rank + topRank != 13)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Bit 0x100000 allows one card, 0x800000 allows every secondary card, and 0x600000 walks down
	 * from the top while each pair follows the order bits. In that walk, suit rules come from
	 * 0x200000 and 0x400000, not from canAccept's 0x1000 and 0x2000.
	 */
	public final void refresh() {
		if (!this.dirty) {
			return;
		}
		this.selectableCount = 0;
		if (this.secondaryCount > 0) {
			int card;
			int value;
			if ((this.flags & 0x100000) != 0) {
				this.selectableCount = 1;
			} else if ((this.flags & 0x800000) != 0) {
				this.selectableCount = this.secondaryCount;
			} else if ((this.flags & 0x600000) != 0) {
				card = this.tailIndex;
				this.selectableCount = 1;
				value = SolitaireGame.cardValues[card];
				// Each pass compares the card above with the one below it and stops at the first
				// break. For example, with four secondary cards where only the fourth from the top
				// breaks, the count is 3.
				for (int i = 1; i < this.secondaryCount; i++) {
					int upper = value;
					card = SolitaireGame.prevCard[card];
					value = SolitaireGame.cardValues[card];
					int upperRank = upper & 0xFF;
					int upperSuit = upper >> 8 & 0x3;
					int lowerRank = value & 0xFF;
					int lowerSuit = value >> 8 & 0x3;
					int broken = 0;
					if (((this.flags & 0x100) != 0) && (upperRank != lowerRank + 1)) {
						broken = 1;
					}
					if (((this.flags & 0x200) != 0) && (upperRank != lowerRank - 1)) {
						broken = 1;
					}
					if ((this.flags & 0x400) != 0) {
						int diff = upperRank - lowerRank;
						if (diff < 0) {
							diff = -diff;
						}
						if (diff != 1) {
							broken = 1;
						}
					}
					if (((this.flags & 0x200000) != 0) && (upperSuit != lowerSuit)) {
						broken = 1;
					}
					if (((this.flags & 0x400000) != 0) && ((upperSuit & 0x2) == (lowerSuit & 0x2))) {
						broken = 1;
					}
					if (broken != 0) {
						break;
					}
					this.selectableCount += 1;
				}
			}
		}
		// baseY is the slot below the pile's start, one spacing in, and nextCardY hands it out.
		this.baseY = this.posY;
		if (this.secondaryCount > 0) {
			this.baseY += SolitaireGame.stackSpacing;
		} else if (this.primaryCount > 0) {
			this.baseY += SolitaireGame.marginA;
		}
		this.focusDepth = 0;
		if (this.selectableCount > 0) {
			this.focusDepth = 1;
		}
		// With an empty chain this sets scrollOffset to -1.
		if ((this.kind == 2) && (this.scrollOffset >= this.size)) {
			this.scrollOffset = (this.size - 1);
		}
		this.dirty = false;
	}

	/**
	 * Key bits 0x4004 pick one more card, up to selectableCount. Bits 0x100008 drop one, but never
	 * below 1. Returns whether the key was used.
	 */
	public final boolean handleKeys(int keys) {
		if (((keys & 0x4004) != 0) && (this.focusDepth < this.selectableCount)) {
			this.focusDepth += 1;
			return true;
		}
		if (((keys & 0x100008) != 0) && (this.focusDepth > 1)) {
			this.focusDepth -= 1;
			return true;
		}
		return false;
	}

	/**
	 * Unlike refresh, this does not stop at a break. It counts every matching adjacent pair among
	 * the secondary cards, so five cards give at most 4.
	 */
	public final int countSequenced() {
		if (this.secondaryCount < 2) {
			return 0;
		}
		int count = 0;
		int card = this.tailIndex;
		int value = SolitaireGame.cardValues[card];
		for (int i = 1; i < this.secondaryCount; i++) {
			int upper = value;
			card = SolitaireGame.prevCard[card];
			value = SolitaireGame.cardValues[card];
			if (matchesPair(upper, value)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Follows canAccept's order and suit bits, with upper being the card nearer the top; a
	 * difference of 12 is not adjacent here.
	 */
	private boolean matchesPair(int upper, int lower) {
		int upperRank = upper & 0xFF;
		int upperSuit = upper >> 8 & 0x3;
		int lowerRank = lower & 0xFF;
		int lowerSuit = lower >> 8 & 0x3;
		if (((this.flags & 0x100) != 0) && (upperRank != lowerRank + 1)) {
			return false;
		}
		if (((this.flags & 0x200) != 0) && (upperRank != lowerRank - 1)) {
			return false;
		}
		if ((this.flags & 0x400) != 0) {
			int diff = upperRank - lowerRank;
			if (diff < 0) {
				diff = -diff;
			}
			if (diff != 1) {
				return false;
			}
		}
		if (((this.flags & 0x1000) != 0) && (upperSuit != lowerSuit)) {
			return false;
		}
		if (((this.flags & 0x2000) != 0) && ((upperSuit & 0x2) == (lowerSuit & 0x2))) {
			return false;
		}
		return true;
	}

	public final void onFocus() {
		if (this.selectableCount > 0) {
			this.focusDepth = 1;
		} else {
			this.focusDepth = 0;
		}
	}

	/**
	 * Kinds 0 and 6 never report a tap. For other kinds, the box is one card centred on posX and
	 * posY, which paint leaves on the last drawn card, shifted by the global scroll.
	 */
	public final boolean isReleased() {
		if ((this.kind != 6) && (this.kind != 0) && (Device.touchEnabled)) {
			int width = SolitaireGame.cardWidth;
			int height = SolitaireGame.cardHeight;
			int centerX = this.posX + SolitaireGame.scrollOffset;
			int centerY = this.posY;
			int left = centerX - (width >> 1);
			int top = centerY - (height >> 1);
			int right = left + width;
			int bottom = top + height;
			return GameCanvas.tapInRegion(left, top, right, bottom);
		}
		return false;
	}

	/**
	 * The box runs from drawX and drawY, the first fanned card, to posX and posY, the last drawn
	 * card, so it covers the whole fanned stretch.
	 */
	public final boolean isTouched() {
		if (Device.touchEnabled) {
			int halfWidth = SolitaireGame.cardWidth >> 1;
			int halfHeight = SolitaireGame.cardHeight >> 1;
			int left = this.drawX + SolitaireGame.scrollOffset - halfWidth;
			int top = this.drawY - halfHeight;
			int right = this.posX + SolitaireGame.scrollOffset + halfWidth;
			int bottom = this.posY + halfHeight;
			return GameCanvas.isPointerDownIn(left, top, right, bottom);
		}
		return false;
	}

	/**
	 * The bounding box spans from the card at the origin to the card at posX and posY. In state 1,
	 * a pointer outside it returns 0, and a press moves to state 2. In state 2, leaving it while
	 * cards are picked returns 4, and a release returns 3. Any other state is returned unchanged.
	 */
	public final int processInput(int state) {
		int width = SolitaireGame.cardWidth;
		int height = SolitaireGame.cardHeight;
		int startX = this.originX;
		int startY = this.originY;
		int endX = this.posX;
		int endY = this.posY;
		int left = startX - (width >> 1);
		int top = startY - (height >> 1);
		int lastLeft = endX - (width >> 1);
		int lastTop = endY - (height >> 1);
		int pointerX = SolitaireGame.pointerX;
		int pointerY = SolitaireGame.pointerY;
		boolean down = GameCanvas.pointerDown;
		int hit;
		int cardX;
		int cardY;
		int card;
		switch (state) {
		case 1: 
			if ((pointerX < left) || (pointerX >= lastLeft + width)) {
				return 0;
			}
			if ((pointerY < top) || (pointerY >= lastTop + height)) {
				return 0;
			}
			if (down) {
				state = 2;
			}
			break;
		case 2: 
			if (this.focusDepth > 0) {
				if ((pointerX < left) || (pointerX >= lastLeft + width)) {
					return 4;
				}
				if ((pointerY < top) || (pointerY >= lastTop + height)) {
					return 4;
				}
			}
			if (!down) {
				return 3;
			}
			break;
		}
		// Offsets are measured from the origin card's top-left corner, the same base that
		// layoutItems used.
		if ((state == 1) || (state == 2)) {
			hit = -1;
			cardX = 0;
			cardY = 0;
			card = this.headIndex;
			int index = 0;
			// the last card under the pointer wins, since later cards are drawn on top
			while ((index < this.size) && (card >= 0)) {
				int value = SolitaireGame.cardValues[card];
				cardX = left + getOffsetX(value);
				cardY = top + getOffsetY(value);
				if ((pointerX >= cardX) && (pointerX < cardX + width) && (pointerY >= cardY) && (pointerY < cardY + height)) {
					hit = index;
				}
				card = SolitaireGame.nextCard[card];
				index++;
			}
			if (hit >= 0) {
				// The hit index counts from the head, so size - hit is the number of cards from
				// the hit card to the top. For example, size 5 with hit 3 picks 2 cards, and then
				// the count is cut to selectableCount.
				this.focusDepth = (this.size - hit);
			} else {
				this.focusDepth = 0;
			}
			if (this.focusDepth > this.selectableCount) {
				this.focusDepth = this.selectableCount;
			}
		}
		return state;
	}

	/**
	 * All offsets are relative to the origin. Layout 0x20 fans the secondary cards sideways, and
	 * 0x10 fans every card sideways by marginA - 1. Layout 0x8 stacks downward, spacing primary
	 * cards by marginA and secondary cards by stackSpacing.
	 */
	private void layoutItems() {
		int x = 0;
		int y = 0;
		if (((this.renderFlags & 0x2) == 0) && 
				(!isEmpty())) {
			if ((this.renderFlags & 0x20) != 0) {
				int card = this.headIndex;
				for (int i = 0; i < this.secondaryCount; i++) {
					setItemOffset(card, x, 0);
					if (i >= this.scrollOffset) {
						x += SolitaireGame.stackSpacing;
					}
					card = SolitaireGame.nextCard[card];
				}
			} else if ((this.renderFlags & 0x10) != 0) {
				int card = this.headIndex;
				for (int i = 0; i < this.size; i++) {
					setItemOffset(card, x, 0);
					card = SolitaireGame.nextCard[card];
					x += SolitaireGame.marginA - 1;
				}
			} else if ((this.renderFlags & 0x8) != 0) {
				int card = this.headIndex;
				for (int i = 0; i < this.primaryCount; i++) {
					setItemOffset(card, 0, y);
					y += SolitaireGame.marginA;
					card = SolitaireGame.nextCard[card];
				}
				for (int i = 0; i < this.secondaryCount; i++) {
					setItemOffset(card, 0, y);
					if (i == 0) {
						// Records where the first secondary card starts, which isTouched uses as
						// the top of its box.
						this.drawY = (this.originY + y);
					}
					card = SolitaireGame.nextCard[card];
					y += SolitaireGame.stackSpacing;
					// With layoutFlags 0x1, an extra gap follows the card at secondaryCount -
					// focusDepth. For example, 5 secondary cards with focusDepth 2 get the gap
					// after the fourth.
					if ((i == this.secondaryCount - this.focusDepth) && ((this.layoutFlags & 0x1) != 0)) {
						y += SolitaireGame.stackSpacing;
					}
				}
			} else {
				// drawn as one card: clear the offset a card keeps from a fanned pile, or the touch hit test misses it
				int card = this.headIndex;
				for (int i = 0; i < this.size; i++) {
					setItemOffset(card, 0, 0);
					card = SolitaireGame.nextCard[card];
				}
			}
		}
	}

	// The low 14 bits keep the card; the offset goes into the upper 16 bits,
	// with bit 0x8000 marking it as horizontal.
	private static void setItemOffset(int card, int x, int y) {
		// A positive y marks the offset as vertical. Any other case, including x = 0, stores x
		// with 0x8000. For example, y = 20 turns low bits 0x10D into 0x0014010D, and rank and suit
		// reads are unaffected.
		int value = SolitaireGame.cardValues[card];
		value &= 16383;
		if (y > 0) {
			value |= y << 16;
		} else {
			value |= x << 16 | 0x8000;
		}
		SolitaireGame.cardValues[card] = value;
	}

	private static int getOffsetX(int value) {
		if ((value & 0x8000) != 0) {
			// The arithmetic shift also returns negative offsets.
			return value >> 16;
		}
		return 0;
	}

	private static int getOffsetY(int value) {
		if ((value & 0x8000) == 0) {
			return value >> 16;
		}
		return 0;
	}

	/**
	 * Returns the current slot and advances it only in vertical layout 0x8, so successive calls
	 * give successive positions.
	 */
	public final int nextCardY(boolean primary) {
		int y = this.baseY;
		if ((this.renderFlags & 0x8) != 0) {
			if (primary) {
				this.baseY += SolitaireGame.marginA;
			} else {
				this.baseY += SolitaireGame.stackSpacing;
			}
		}
		return y;
	}

	/**
	 * Every position field starts at the origin plus offsetX and offsetY. The branches below then
	 * move posX, posY, drawX and anchorX to the cards they draw, which is what the hit tests and
	 * paintHighlight read afterwards.
	 */
	public final void paint(Graphics paramGraphics) {
		int cardWidth = SolitaireGame.cardWidth;
		int cardHeight = SolitaireGame.cardHeight;
		int drawX = this.originX + this.offsetX;
		int drawY = this.originY + this.offsetY;
		this.posX = drawX;
		this.posY = drawY;
		this.drawX = drawX;
		this.drawY = drawY;
		this.anchorX = drawX;
		this.anchorY = drawY;
		layoutItems();
		
		boolean showBackCard = (this.layoutFlags & 0x2) != 0;
		if ((this.renderFlags & 0x2) != 0) {
			return;
		}
		// Empty chain: with 0x4 set, the placeholder sprite is drawn, or an outline while it is
		// not loaded. With 0x100 set, one character of string 171 is drawn at coverIndex - 11, and
		// nothing when that index is negative.
		if (isEmpty()) {
			if ((this.renderFlags & 0x4) != 0) {
				int left = drawX - (cardWidth >> 1) + SolitaireGame.scrollOffset;
				int top = drawY - (cardHeight >> 1);
				if (SpriteManager.isLoaded(SolitaireGame.iconRowA)) {
					SpriteManager.images[SolitaireGame.iconRowA].draw(paramGraphics, left, top, 0);
					if (this.kind == 3) {
						SpriteManager.images[SolitaireGame.iconRowB].drawFrame(paramGraphics, drawX + SolitaireGame.scrollOffset, drawY, 0, 0);
					} else {
						if (this.kind == 1) {
							// Kind 1 uses frame 2, or frame 1 when startId is 9 or 1.
							int frame = 2;
							if ((GameCanvas.startId == 9) || (GameCanvas.startId == 1)) {
								frame = 1;
							}
							SpriteManager.images[SolitaireGame.iconRowB].drawFrame(paramGraphics, drawX + SolitaireGame.scrollOffset, drawY, frame, 0);
						}
					}
				} else {
					paramGraphics.setColor(-14122968);
					paramGraphics.fillRect(left + 1, top, cardWidth - 2, 1);
					paramGraphics.fillRect(left, top + 1, 1, cardHeight - 2);
					paramGraphics.fillRect(left + 1, top + cardHeight - 1, cardWidth - 2, 1);
					paramGraphics.fillRect(left + cardWidth - 1, top + 1, 1, cardHeight - 2);
				}
			}
			if ((this.renderFlags & 0x100) != 0) {
				int charIndex = this.coverIndex - 11;
				if (charIndex >= 0) {
					String txt = AppProps.getString(171).substring(charIndex, charIndex + 1);
					SpriteManager.actors[2].drawString(paramGraphics, txt, drawX + SolitaireGame.scrollOffset, drawY, 3, false);
				}
			}
			return;
		}
		if ((this.renderFlags & 0x20) != 0) {
			int card = this.headIndex;
			for (int index = 0; index < this.size; index++) {
				// Cards before scrollOffset are hidden under the next one, but the top card is
				// always drawn.
				if ((index >= this.scrollOffset) || (index == this.size - 1)) {
					int value = SolitaireGame.cardValues[card];
					int cardX = this.originX + getOffsetX(value);
					int cardY = this.originY + getOffsetY(value);
					SolitaireGame.paintCard(paramGraphics, value, cardX, cardY);
					if (index == this.size - 1) {
						if (showBackCard) {
							SolitaireGame.paintBack(paramGraphics, cardX, cardY);
						}
						this.drawX = (this.posX = cardX);
						this.anchorX = cardX;
					}
				}
				card = SolitaireGame.nextCard[card];
			}
		} else if ((this.renderFlags & 0x40) != 0) {
			// Draws scrollOffset cards with value 0, stepping left by marginA, and leaves posX on
			// the last one.
			for (int i = 0; i < this.scrollOffset; i++) {
				SolitaireGame.paintCard(paramGraphics, 0, drawX, drawY);
				if (i == this.scrollOffset - 1) {
					this.drawX = (this.posX = drawX);
					this.anchorX = drawX;
				}
				drawX -= SolitaireGame.marginA;
			}
		} else if ((this.renderFlags & 0x18) != 0) {
			int card = this.headIndex;
			for (int index = 0; index < this.size; index++) {
				int value = SolitaireGame.cardValues[card];
				drawX = this.originX + getOffsetX(value);
				drawY = this.originY + getOffsetY(value);
				int face = value;
				if (index < this.primaryCount) {
					face = 0;
				}
				SolitaireGame.paintCard(paramGraphics, face, drawX, drawY);
				// Anchors at the first picked card. With focusDepth 0, the index never reaches
				// size, so the anchor stays at the origin.
				if (index == this.size - this.focusDepth) {
					this.anchorX = drawX;
					this.anchorY = drawY;
				}
				card = SolitaireGame.nextCard[card];
			}
			this.posX = drawX;
			this.posY = drawY;
			if ((this.secondaryCount > 0) && (showBackCard)) {
				SolitaireGame.paintBack(paramGraphics, drawX, drawY);
			}
		} else {
			// Only the top card is drawn, or value 0 when there are no secondary cards. A non-zero
			// extraOffset draws it as a stack.
			int value = 0;
			if (this.secondaryCount > 0) {
				value = SolitaireGame.cardValues[this.tailIndex];
			}
			if (this.extraOffset != 0) {
				SolitaireGame.paintCardStack(paramGraphics, value, drawX, drawY, this.extraOffset);
			} else {
				SolitaireGame.paintCard(paramGraphics, value, drawX, drawY);
			}
			if ((showBackCard) && (this.secondaryCount > 0)) {
				SolitaireGame.paintBack(paramGraphics, drawX, drawY);
			}
		}
	}

	public final void paintHighlight(Graphics paramGraphics) {
		int width = SolitaireGame.cardWidth;
		int height = SolitaireGame.cardHeight;
		int left = this.originX;
		int top = this.originY;
		// Grows the frame from one card to reach the last card laid out by paint.
		int extraWidth = this.posX - left;
		int extraHeight = this.posY - top;
		paramGraphics.setColor(-987008);
		left = left - (width >> 1) + SolitaireGame.scrollOffset;
		top -= (height >> 1);
		int frameWidth = width + extraWidth;
		int frameHeight = height + extraHeight;
		// 3-pixel border around the whole chain, corners left open
		paramGraphics.fillRect(left - 3 + 1, top - 3, frameWidth + 3 + 3 - 2, 3);
		paramGraphics.fillRect(left - 3, top - 3 + 1, 3, frameHeight + 3 + 3 - 2);
		paramGraphics.fillRect(left - 3 + 1, top + frameHeight, frameWidth + 3 + 3 - 2, 3);
		paramGraphics.fillRect(left + frameWidth, top - 3 + 1, 3, frameHeight + 3 + 3 - 2);
	}
}
