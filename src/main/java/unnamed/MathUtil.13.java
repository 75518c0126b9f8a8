/*
 * Runs a staged progress screen and its slot-purchase menu. beginStage decides whether a
 * battleStats row still has work and then starts the run. tick advances that row, applies the
 * stage's reward and calls saveProgress, which writes an int-packed record plus a second record of
 * per-row counters that loadProgress reads back. handleButtons is a state machine keyed by
 * keyStates[cursor2] and phase that buys and clears three slots, paying from player.offsets[0].
 * handleKeyEvent, setUserInfo, onSelect and handleMenu route input and online callbacks through
 * GameMenuCanvas.mboxClient, with hiScores[0] holding the current code.
 */
package unnamed;

import java.util.Random;

public final class MathUtil extends BaseCanvas {
   




    /**
     * Current step of the slot menu for each cursor position; handleButtons reads and writes only
     * the entry at cursor2.
     */


    /**
     * Sub-step within the current keyStates step; handleButtons always sets it together with
     * keyStates, so each step/phase pair picks one branch.
     */

    /**
     * Per cursor, rows of menu data: row 0 column 1 gives the slot number, and row 1 column 0
     * indexes costs for the item being bought.
     */











    /**
     * Tier of each of the three slots as returned by levelTier; -1 marks an empty slot and is
     * restored whenever the combo is reset.
     */

    /**
     * Result of matchTriple for the current slots, or -1 when no combo is active.
     */


    /**
     * One row per stage; column 3 is the running counter, raised by column 1 each tick and
     * compared against the target in column 2, and column 0 equal to 1 makes the row repeat.
     */



    /**
     * Index 0 holds the current code (62, 63 or 64, the same values handleKeyEvent switches on)
     * and index 1 keeps the previous one when a new code is pushed.
     */






    /**
     * Starts a stage only when the row repeats (column 0 not zero) or its counter has not reached
     * the target. For example, {0, 10, 35, 20} qualifies because 20 < 35, and rate = (35 - 20) /
     * 10 = 1 by integer division.
     */
    private void beginStage(int battleId)
    {
        boolean needed = false;
        if (battleStats[battleId][0] != 0 || battleStats[battleId][3] < battleStats[battleId][2])
        {            
            needed = true;
        }
        if (needed)
        {
            clearEvent();
            // When the target does not exceed the step, one tick is enough, so rate is fixed at 1
            // rather than computed.
            if (battleStats[battleId][2] > battleStats[battleId][1])
            {
                rate = (battleStats[battleId][2] - battleStats[battleId][3]) / battleStats[battleId][1];
            }
            else
            {
                rate = 1;
            }

            pushInt(gameState, 4);
            pushByte(flags, 35);
            nextState = 0;
            dirty = true;
            // Stored before initBattle so that it and the later tick/saveProgress calls act on the
            // same row.
            this.battleId = battleId;
            initBattle();
        }
    }

    /**
     * Adds one step to the row's counter and recomputes the remaining whole steps. With {0, 10,
     * 35, 20} the counter becomes 30 and rate (35 - 30) / 10 = 0; 30 < 35, so only progress is
     * saved and nextState becomes 4. On the next tick the counter reaches 40 and the stage's
     * reward branch runs.
     */
    private void tick()
    {
        battleStats[battleId][3] += battleStats[battleId][1];
        rate = (battleStats[battleId][2] - battleStats[battleId][3]) / battleStats[battleId][1];
        if (battleStats[battleId][3] >= battleStats[battleId][2])
        {
            if (battleStats[battleId][0] == 1)
            {
                // Repeating rows start counting again from zero once they complete; other rows
                // keep the counter at or past the target, so beginStage will skip them.
                battleStats[battleId][3] = 0;
            }
            switch (battleId)
            {
                case 0:
                    player.offsets[0] += 10000;

                    break;
                case 1:
                    // Copies row 1 of the level, order and flag data into row 0, then resets the
                    // player's state and requests save, refresh and redraw.
                    player.hp[0] = player.hp[1];
                    player.mp[0] = player.mp[1];
                    player.keyStates[1] = false;
                    updateMap(player, 0, 0);
                    player.hit = true;
                    needsSave = true;
                    needsRefresh = true;
                    needsRedraw = true;
                    drawPart(player, 19, 79, 0, 0, player.facing, 28, 1, 1, -1, 1, 0);
                    player.statusTimers[0] = 2;
                
                    break;
                case 2:
                    player.offsets[0] += 10000;

                    
                    break;
                case 3:
                    player.offsets[0] += 100000;
                    
                    // Plays sounds 27 to 29 three times over; the row variable only counts the
                    // passes.
                    for (int row = 0; row <= 2; row++) {
                        for (int id = 27; id <= 29; id++) {
                            onEventSound(id);
                        }
                    }
                    
                    break;
                case 4:
                {
                        // Only entry 1 of actorData is changed; it gets column 3 cleared, and slot
                        // statuses 3, 5 and 7 set to 1 with values taken from skillTable for the
                        // current vars[128].
                        if (actorData.length > 0)
                        {
                            for (int idx = 0; idx < actorData.length; idx++)
                            {
                                if (idx == 1)
                                {
                                    actorData[idx][1][3] = 0;
                                    
                                    // Column 2 is set to 4 and mirrored into player.direction2,
                                    // the same pair handleButtons sets after a paid reset.
                                    slotTable[player.stance][(int)(2)] = 4;
                                    player.weaponRank = slotTable[player.stance][(int)(2)];
                                    
                                    statusValues[player.stance] = 0;                                   
                                    slotTable[player.stance][3] = 1;
                                    slotTable[player.stance][4] = skillTable[vars[128]][0];
                                    slotTable[player.stance][5] = 1;
                                    slotTable[player.stance][6] = skillTable[vars[128]][1]; 
                                    slotTable[player.stance][7] = 1;
                                    slotTable[player.stance][8] = skillTable[vars[128]][2]; 
                                }                              
                                
                            }                            
                        }
                }
                break;
                case 5:
                {
                        if (actorData.length > 0)
                        {
                            for (int idx = 0; idx < actorData.length; idx++)
                            {
                                // Acts only when entry 0 belongs to curActorId; the break leaves
                                // the loop after the first match so the effect applies once.
                                if (curActorId == actorData[idx][0][0] && idx == 0)
                                {
                                    actorData[idx][1][3] = 1;                                    
                                    applyItemEffect(12, 1, 0);
                                    
                                    slotTable[vars[78]][(int)(2)] = 4;
                                    statusValues[vars[78]] = 0;      
                                    
                                    // Gives the role chosen by vars[78] a cooldown of 450
                                    // and clears its three slot statuses before the role change.
                                    cooldownTimers[vars[78]] = 450;
                                    slotTable[vars[78]][3] = 0;
                                    slotTable[vars[78]][5] = 0;
                                    slotTable[vars[78]][7] = 0;
                                    slotTable[vars[78]][9] = 2; 
                                    slotTable[vars[78]][10] = 5; 
                                    slotTable[vars[78]][11] = 8; 
                                    slotTable[vars[78]][12] = 5; 
                                    
                                    bonusItems[0] = null;
                                    changeRole(vars[78]);
                                    break;
                                }
                            }

                        }
                    }
                    break;
                case 6:
                    {
                        if (actors2 != null && actors2.length > 0)
                        {
                            for (int idx = 0; idx < actors2.length; idx++)
                            {
                                if (actors2[idx] != null)
                                {
                                    // Checks row 0 of battleStats, not the current row, so actors
                                    // animate only after stage 0 has reached its target.
                                    if (battleStats[0][3] >= battleStats[0][2])
                                    {
                                        if (actors2[idx].hitFlags[0] == 2)
                                        {
                                            setAnimation((Actor)actors2[idx], 1, 0);

                                        }
                                    }
                                }
                            }
                        }
                    }


                    break;
            }
            // Saves in both branches, so the per-stage writes in saveProgress see the battleId set
            // by beginStage.
            saveProgress();
            nextState = 2;

        }// этап пройден
        else
        {
            saveProgress();
            
            nextState = 4;
        }// этап ещё не пройден
    }


    /**
     * Reads record 1 as 1 header byte plus 5000 big ints of 4 bytes each (20001 bytes), overwrites
     * only the slots owned by the current stage, and writes the whole record back. Slots a stage
     * does not touch keep their loaded values.
     */
    private void saveProgress()
    {
        int[] values = new int[5000];
        int byteLen = 1 + (values.length << 2);
        byte[] bytes = new byte[byteLen];
        byte[] chunk = new byte[4];
        RecordStoreManager store;
        // An empty store gets a zero-filled record whose header is -1, so the decode below always
        // has a full-sized buffer.
        if ((store = new RecordStoreManager(storeName)).getRecordCount() == 0) {
            bytes[0] = -1;// по умолчанию, если запись не существует
            store.addRecord(bytes, 0, bytes.length);
        }
        else if ((bytes = store.getRecord(1)).length != byteLen) { // размер записи не совпадает с текущим форматом
            bytes = new byte[byteLen]; 
            bytes[0] = -1;// Сброс записи к новому формату
            store.setRecord(1, bytes, 0, bytes.length);
        }

        // чтение сохранённых значений
        int pos = 1;
        // Value i occupies bytes 1 + 4i to 4 + 4i; for example value 798 is read from bytes 3193
        // to 3196.
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < chunk.length; j++) {
                chunk[j] = bytes[pos++];
            }
            values[i] = (int) Utils.bytesToLong(chunk);
        }
        switch (battleId) {
            case 0:
                // Slot 10 * 79 + 8 = 798 holds player.offsets[0] for stages 0, 2 and 3.
                values[(10 * 79 + 8)] = player.offsets[0];
                break;
            case 2:
                values[(10 * 79 + 8)] = player.offsets[0];
                break;
            case 3:
                {
                        flattenPadded(values, 556, mapDataBSize, mapDataB);
                        // idx advances for every j but writes only for j 27 to 29, so those values
                        // land in slots 748, 749 and 750 and the rest are left as loaded.
                        int idx = 721;  
                        for (int j = 0; j < itemCounts.length; j++)
                        {
                            if (j == 27 || j == 28 || j == 29)
                            {
                                values[idx++] = itemCounts[j];
                            }
                            else
                            {
                                idx++;
                            }
                        }  
                        values[(10 * 79 + 8)] = player.offsets[0];
                        
                }
                break;
            case 4:
                {
                    flattenBytes(values, 40, slotTable);
                    // Status values go to slots 430 onward and role flags to 2094 onward, one slot
                    // per entry.
                    int roleIdx = 430;
                    for (int j = 0; j < statusValues.length; j++)
                    {
                        values[roleIdx++] = statusValues[j];
                    }                    
                    // статистика ролей                   
                    int roleStatIdx = 2094;
                    for (int k = 0; k < milestones.length; k++)
                    {
                        values[roleStatIdx++] = milestones[k][0];
                    }
                    
                    // Only the slot for the item matching itemSlots[vars[128]] is set to 1;
                    // the others are skipped, so earlier 1s stay set.
                    int itemIdx = 2134;
                    for (int m = 0; m < milestones2.length; m++)
                    {
                        if (m == itemSlots[vars[128]])
                        {
                            values[itemIdx++] = 1;
                        }
                        else
                        {
                            itemIdx++;
                        }
                    }                 
                    flattenColumn(values, 2310, actorData);
                }
            break;
            case 5:
                {
                    flattenBytes(values, 40, slotTable);
                    int roleIdx = 430;
                    for (int j = 0; j < statusValues.length; j++)
                    {
                        values[roleIdx++] = statusValues[j];
                    }
                    
                    // cooldown
                    int cdIdx = 460;
                    // Cooldowns follow the status values at slot 460, one per entry.
                    for (int k = 0; k < cooldownTimers.length; k++)
                    {
                        values[cdIdx++] = cooldownTimers[k];
                    }
                    
                    flattenPadded(values, 526, mapDataASize, slotOrder);
                    // Slots 791 to 793 keep the player's stance and both direction values.
                    values[791] = player.stance;
                    values[792] = player.weaponRank;
                    values[793] = player.lastDirection;
                    
                    int extIdx = 1995;
                    // Slot 1995 + (id - 90) matches ids 90 to 188; ids 91 to 93 (slots 1996 to
                    // 1998) are zeroed and the rest are left as loaded.
                    for (int id = 90; id <= 188; id++)
                    {
                        if (id == 91 || id == 92 || id == 93)
                        {
                            values[extIdx++] = 0;
                        }
                        else
                        {
                            extIdx++;
                        }
                    }
                   
                    // Сохранение дополнительных переменных
                    int extraIdx = 2300;
                    for (int m = 0; m < extraValues.length; m++)
                    {
                        values[extraIdx++] = extraValues[m];
                    }                 
                    flattenColumn(values, 2310, actorData);
                }
                break;
            default:
                break;
        }

        //сохранения данных

        pos = 1;
        // Writes the values back in the same order, starting after the header byte; each part is
        // copied using its own length.
        for (int i = 0; i < values.length; i++)
        {
            byte[] part = Utils.toBytes(values[i], 4);
            for (int j = 0; j < part.length; j++)
            {
                bytes[pos++] = part[j];
            }
        }
        store.setRecord(1, bytes, 0, bytes.length);
        store.closeStore();

        //progress data
        int[] battleValues = new int[battleStats.length+1];
        // The second record is 4 bytes per battleStats row plus 4 for extraValue, matching the
        // size loadProgress checks.
        byte[] bytes2 = new byte[battleValues.length << 2];
        pos = 0;
        for (int i = 0; i < battleStats.length; i++)
        {
            battleValues[pos++] = battleStats[i][3];
        }
        battleValues[pos] = extraValue;
        //serialize data
        pos = 0;
        for (int i = 0; i < battleValues.length; i++)
        {
            byte[] part2 = Utils.toBytes(battleValues[i] , 4);
            for (int j = 0; j < part2.length; j++)
            {
                bytes2[pos++] = part2[j];
            }
        }
        
        // Record 1 is created on the first save and overwritten afterwards, so the store holds a
        // single record.
        if ((store = new RecordStoreManager(storeName2)).getRecordCount() == 0) {           
            store.addRecord(bytes2, 0, bytes2.length);
        }
        else{
            store.setRecord(1, bytes2, 0, bytes2.length);
        }
        store.closeStore();

    }


    /**
     * Restores column 3 of every battleStats row and extraValue from the second store, using the
     * same 4-bytes-per-int layout that saveProgress writes. With 7 rows, len is 8 and the record
     * must be 32 bytes.
     */
    private void loadProgress()
    {
        RecordStoreManager store;
        int len;
        byte[] bytes;
        bytes = new byte[(len = battleStats.length+1) << 2];
        byte[] chunk = new byte[4];//вспомогательный массив
        // A missing record is created with all counters 0 and defaultValue in the last int, so a
        // first run loads those values.
        if ((store = new RecordStoreManager(storeName2)).getRecordCount() == 0)
        {
            int[] values = new int[len];
            values[battleStats.length] = defaultValue;
            int outPos = 0;
            for (int i = 0; i < values.length; i++)
            {
                chunk = Utils.toBytes(values[i], 4);
                for (int j = 0; j < chunk.length; j++)
                {
                    bytes[outPos++] = chunk[j];
                }
            }
            store.addRecord(bytes, 0, bytes.length);
        }
        else if ((bytes = store.getRecord(1)).length != len << 2)
        { // размер записи не совпадает с текущим форматом
            bytes = new byte[len << 2];
            int[] values = new int[len];
            values[battleStats.length] = defaultValue;
            int outPos = 0;
            for (int i = 0; i < values.length; i++)
            {
                chunk = Utils.toBytes(values[i], 4);
                for (int j = 0; j < chunk.length; j++)
                {
                    bytes[outPos++] = chunk[j];
                }
            }
            store.setRecord(1, bytes, 0, bytes.length);            
        }

        // десериализация
        int[] values = new int[len];
        int inPos = 0;
        for (int i = 0; i < values.length; i++)
        {
            for (int j = 0; j < chunk.length; j++)
            {
                chunk[j] = bytes[inPos++];
            }           
            values[i] = (int)Utils.bytesToLong(chunk);
        }

        //Apply level progress
        int idx = 0;
        for (int i = 0; i < battleStats.length; i++)
        {
            // Counters are applied in row order, and the trailing int goes to extraValue.
            battleStats[i][3] = values[idx++];
        }
     
        extraValue = values[idx];
        
        store.closeStore();

    }

    /**
     * Returns null when data is empty; otherwise an array as long as data in which only entries
     * with matching id and column 3 equal to 0 are filled, and the rest stay null. Callers must
     * therefore check each element for null.
     */
    private SpriteData[] buildActors(int id, byte[][][] data)
    {
        SpriteData[] actors = null;
        if (data.length > 0)
        {
            actors = new SpriteData[data.length];

            for (int i = 0; i < data.length; i++)
            {
                if (data[i][0][0] == id)
                {
                    if (data[i][1][3] == 0)
                    {
                        actors[i] = new SpriteData();
                        actors[i].frame = data[i][1][2];
                        actors[i].levelIndex = 30;
                        setAnimation((Actor)actors[i], (int)data[i][1][5], 0);
                        // Positions are in tile units scaled to pixels; tile (3, 5) with tileWidth and
                        // tileHeight of 16 would give (48, 80).
                        SpriteData.setPosition(actors[i], data[i][1][0] * tileWidth, data[i][1][1] * tileHeight);
                        actors[i].health = 0;
                    }
                }
            }

        }
        return actors;
    }
 
    /**
     * Dispatches one of three input groups to the current keyStates[cursor2]/phase pair. The first
     * group buys, pays for or resets slots, the second steps back, and the third opens step 2.
     * Each flag is cleared before dispatch so a press is handled once.
     */
    private void handleButtons()
    {
        
        // Any of the three flags counts as the same confirm input.
        if (getFlag(53) == 1 ||
            getFlag(-6) == 1 ||
            getFlag(-5) == 1)
        {
            setFlag(53, 0);
            setFlag(-6, 0);
            setFlag(-5, 0);

            switch (keyStates[cursor2])
            {

                case 0:                   
                    if (phase == 0)
                    {       
                        // Slot s keeps its status at index 3 + 2s and its value at 4 + 2s, so slot
                        // 1 uses 5 and 6. Status 0 is empty, above 0 is filled and -1 is the reset
                        // case; any other negative status leaves the step unchanged.
                        if (slotTable[player.stance][3 + (animTimers[cursor2][0][1] << 1)] == 0)
                        {
                            // keyStates[cursor2] is 0 here, so this reads the same row 0 as the
                            // check above.
                            curSlot = animTimers[cursor2][keyStates[cursor2]][1];
                            keyStates[cursor2] = 1;
                            phase = 0;
                            return;
                        }else{
                            if(slotTable[player.stance][3 + (animTimers[cursor2][keyStates[cursor2]][1] << 1)] > 0)
                            {
                                curSlot = animTimers[cursor2][keyStates[cursor2]][1];
                                keyStates[cursor2] = 3;
                                phase = 3;
                                return;
                            }else
                            if(slotTable[player.stance][3 + (animTimers[cursor2][keyStates[cursor2]][1] << 1)] == -1)
                            {
                                curSlot = animTimers[cursor2][keyStates[cursor2]][1];
                                keyStates[cursor2] = 3;
                                phase = 4;
                                return;
                            }                            
                        }                        
                    }  
                    break;
                case 1:                   
                    if (phase == 0)
                    {
                        // Offers the item only if its milestones flag is 1; the price from
                        // getElementBonus goes into offsets[1] and is paid in step 2.
                        if (milestones[costs[animTimers[cursor2][keyStates[cursor2]][0]]][0] == 1)
                        {
                            player.offsets[1] = getElementBonus(player.weaponRank, GameMenuCanvas.codeColor(player.lastDirection),costs[animTimers[cursor2][keyStates[cursor2]][0]]);
                            // Affordable goes to step 2 to pay; otherwise step 3 phase 1 handles
                            // the shortfall.
                            if (player.offsets[0] >= player.offsets[1])
                            {
                                keyStates[cursor2] = 2;
                                phase = 0;
                            }
                            else
                            {
                                keyStates[cursor2] = 3;
                                phase = 1;
                            }
                            return;
                        }
                        keyStates[cursor2] = 3;
                        phase = 5;
                        return;
                    }
                    else if (phase == 1)
                    {
                        playMusic(eventTable[0][0], -1);
                        dirty = false;
                        pushInt(gameState, 7);
                        pushByte(flags, 0);
                        choices[0] = 0;

                    }
                    break;
                case 2:                   
                    if (phase == 0)
                    {
                        // Takes the price found in step 1, then records the bought item's cost
                        // index as the slot value with status 1.
                        player.offsets[0] -= player.offsets[1];
                        
                        slotTable[player.stance][3+(animTimers[cursor2][0][1] << 1)] = 1;
                        slotTable[player.stance][3+(animTimers[cursor2][0][1] << 1) + 1] = costs[animTimers[cursor2][1][0]];
                        // Re-adds every filled slot into comboTotals, using bucket value / 5
                        // (value 12 goes to bucket 2), and refreshes that slot's tier.
                        for (int slot = 0; slot < 3; slot++){
                            if (slotTable[player.stance][3+(slot << 1)] > 0)
                            {
                                comboTotals[0][slotTable[player.stance][3+(slot << 1) + 1] / 5] += milestones[slotTable[player.stance][3+(slot << 1) + 1]][1];
                                comboTotals[1][slotTable[player.stance][3+(slot << 1) + 1] / 5] += milestones[slotTable[player.stance][3+(slot << 1) + 1]][2];
                                comboIndices[slot] = levelTier(slotTable[player.stance][3+(slot << 1) + 1]);                                
                            }
                        }
                       
                        // A match enables the combo and copies that item's bonus from milestones2.
                        if (matchTriple(comboIndices) != -1)
                        {
                            bossTriggered = true;
                            comboResult = matchTriple(comboIndices);
                            comboBonus[matchTriple(comboIndices)] = milestones2[matchTriple(comboIndices)][1];                            
                        }
                        
                        keyStates[cursor2] = 3;
                        phase = 0;
                        
                        return;
                    }

                    if (phase == 1)
                    {                        
                        // Empties only slots with status 1 (value -1) and clears all combo state,
                        // so the next purchase rebuilds it from scratch.
                        for (int slot = 0; slot < 3; slot++)
                        {
                            if (slotTable[player.stance][(int)(3+(slot << 1))] == 1)
                            {
                                slotTable[player.stance][3+(slot << 1)] = 0;
                                slotTable[player.stance][3+(slot << 1) + 1] = -1;
                            }
                        }
                        
                        comboResult = -1;
                        
                        for (int k = 0; k < comboBonus.length; k++)
                        {
                            comboBonus[k] = 0;
                        }
                        
                        for (int k = 0; k < comboIndices.length; k++)
                        {
                            comboIndices[k] = -1;
                        }
                        
                        
                        keyStates[cursor2] = 3;
                        phase = 2;    
                        return;
                    }
                    
                    break;
                case 3:                   
                    
                    if (phase == 0)
                    {
    
                        // Phase 0 continues into the checks below, but none match because phase
                        // stays 0.
                        if (vars[32] == 0)
                        {
                            dirty = false;
                            pushInt(gameState, 7);
                            pushByte(flags, 0);
                            playMusic(eventTable[0][0], -1);
                            choices[0] = 0;
                            
                        }
                        else if (vars[32] == 1)
                        {
                            keyStates[cursor2] = 0;
                            phase = 0;           
                            
                        }
                    }
                    if (phase == 2)
                    {
                        keyStates[cursor2] = 0;
                        phase = 0;                        
                        return;
                    }
                    if (phase == 3)
                    {
                        
                        // Phase 3 clears only the slot chosen in step 0 (curSlot), and only if its
                        // status is 1.
                        if (slotTable[player.stance][(int)(3+(curSlot << 1))] == 1)
                        {
                            slotTable[player.stance][3+(curSlot << 1)] = 0;
                            slotTable[player.stance][3+(curSlot << 1) + 1] = -1;
                        }                        
                        comboResult = -1;                        
                        for (int k = 0; k < comboBonus.length; k++)
                        {
                            comboBonus[k] = 0;
                        }
                       
                        for (int k = 0; k < comboIndices.length; k++)
                        {
                            comboIndices[k] = -1;
                        }
                        
                        keyStates[cursor2] = 3;
                        phase = 2;         
                        return;
                    }
                    if (phase == 1)
                    {    
                        keyStates[cursor2] = 0;
                        phase = 0;
                        // Saves only once stage 0's counter has reached its target.
                        if (battleStats[0][2] <= battleStats[0][3])
                        {
                            saveState2();
                        }                   
                    }
                   
                    
                    if (phase == 4)
                    {
                        // Runs only when vars[32] is 0 or 1; any other value leaves the step
                        // as it is.
                        if (vars[32] != 0)
                        {
                            if (vars[32] != 1)
                            {
                                break;
                            }

                        }
                        // The reset price comes from costTable at the position of the colour code
                        // within costKeys.
                        player.offsets[1] = costTable[indexOfInt(GameMenuCanvas.codeColor(player.lastDirection), costKeys)];
                        if (player.offsets[0] >= player.offsets[1])
                        {
                            player.offsets[0] -= player.offsets[1];

                            // Clears the slots after the first one with status 1; when slots 0 and
                            // 1 both lack status 1, all three statuses are cleared.
                            if (slotTable[player.stance][(int)(3)] == 1)
                            {
                                slotTable[player.stance][(int)(5)] = 0;
                                slotTable[player.stance][(int)(7)] = 0;
                            }
                            else
                            {
                                if (slotTable[player.stance][(int)(5)] == 1)
                                {
                                    slotTable[player.stance][(int)(7)] = 0;
                                }
                                else
                                {
                                    slotTable[player.stance][(int)(3)] = 0;
                                    slotTable[player.stance][(int)(5)] = 0;
                                    slotTable[player.stance][(int)(7)] = 0;
                                }
                            }
    
                            slotTable[player.stance][(int)(2)] = 4;
                            player.weaponRank = slotTable[player.stance][(int)(2)];
                            
                            keyStates[cursor2] = 1;
                            phase = 0;

                        }
                        else
                        {
                            keyStates[cursor2] = 3;
                            phase = 1;
                         
                        }
                      
                        return;
                    }
                    if (phase == 5)
                    {
                        keyStates[cursor2] = 1;
                        phase = 0;
                   
                    }
 
                    break;
            }

        }
        else
        {
            // Back input; returns one step or leaves the screen depending on step and phase.
            if (getFlag(-7) == 1 || getFlag(-11) == 1)
            {
                setFlag(-7, 0);
                setFlag(-11, 0);

                switch (keyStates[cursor2])
                {
                    case 0:
                        if (phase == 0)
                        {
                                dirty = false;
                                pushInt(gameState, 7);
                                pushByte(flags, 0);
                                playMusic(eventTable[0][0], -1);
                                choices[0] = 0;
                        }
                        else if (phase == 1)
                        {
                            keyStates[cursor2] = 1;
                            phase = 1;
                        }
                        break;
                    case 1:
                        if (phase == 0)
                        {

                            if (vars[32] == 0)
                            {
                                // With vars[32] at 0, weaponTier 0 to 2 leaves the screen;
                                // higher tiers go to step 1 phase 1.
                                if (weaponTier == 0 || weaponTier == 1|| weaponTier == 2)
                                {
                                        dirty = false;
                                        pushInt(gameState, 7);
                                        pushByte(flags, 0);
                                        playMusic(eventTable[0][0], -1);
                                        choices[0] = 0;
                                  
                                }
                                else
                                {
                                    keyStates[cursor2] = 1;
                                    phase = 1;
                                }
                                return;
                            }
                            if (vars[32] == 1)
                            {
                                keyStates[cursor2] = 0;
                                phase = 0;
                                return;
                            }
                        }
                        break;
                    case 2:

                        if (phase == 0)
                        {
                            keyStates[cursor2] = 1;
                            phase = 0;
                            return;
                        }
                        if (phase == 1)
                        {
                            keyStates[cursor2] = 0;
                            phase = 0;
                            return;
                        }

                        break;
                    case 3:                       
                       
                        if (phase == 1)
                        {
                            keyStates[cursor2] = 0;
                            phase = 0;
                            return;

                        }
                        else if (phase == 3)
                        {
                            keyStates[cursor2] = 0;
                            phase = 0;
                            return;
                        }
                        else if (phase == 4)
                        {
                            keyStates[cursor2] = 0;
                            phase = 0;
                        }
                        break;
                }
            }
            else
            {
                // This input only acts at step 0 phase 0, moving to step 2 phase 1.
                if (getFlag(48) == 1)
                {
                    setFlag(48, 0);
                    switch (keyStates[cursor2])
                    {
                        case 0:
                            if (phase == 0)
                            {
                                keyStates[cursor2] = 2;
                                phase = 1;
                            }
                            break;

                    }
                }
            }

        }

    }
    
    /**
     * Handles the code in key (one of the values kept in hiScores[0]) according to which input
     * flag is set. Pushing a new code moves the old one into hiScores[1].
     */
    private void handleKeyEvent(int key)
    {
     
        switch (key)
        {
            case 62:
                
                if(getFlag(-6) == 1)
                {
                    hiScores[1] = hiScores[0];
                    // bestScore becomes the larger of progress and bonus: progress 120 and bonus
                    // 90 set both to 120, while progress 80 leaves bonus at 90 and bestScore at
                    // 90.
                    if (flags[0] == 36)
                    {
                        // getMboxClient is called first so that GameMenuCanvas.mboxClient is
                        // available before the upload.
                        renderer.getMboxClient();
                        if (progress > this.bonus)
                        {
                            bestScore = progress;
                            this.bonus = progress;
                        }else{
                            bestScore = this.bonus;
                        }
                        // Saves before uploading, so the stored best score is written even if the
                        // upload does not finish.
                        saveState();        
                        GameMenuCanvas.mboxClient.uploadUserData(bestScore, "0", 0, 0, "0", "0", "0");
                    }                 
                    resetFlags(); 
                }          
                
                if (getFlag(-7) == 1)
                {                    
                    // Music is stopped before the screen change, then restarted with a different
                    // second argument than the other exits use.
                    stopMusic();
                    resetFlags(); 
                    hiScores[0] = 0;
                    pushInt(gameState, 7);
                    pushByte(flags, 2);
                    playMusic(eventTable[0][0], 1);
                    return;
                }    
                
                break;
            case 63:

                if (getFlag(-6) == 1)
                {
                    resetFlags();
                    hiScores[2] = 2;
                    hiScores[1] = hiScores[0];
                    hiScores[0] = 62;
                }

                if (getFlag(-7) == 1)
                {
                    resetFlags();
                    hiScores[2] = 2;
                    hiScores[1] = hiScores[0];
                    hiScores[0] = 62;
                    return;
                }
                break;
            case 64:
                if (getFlag(-7) == 1)
                {
                    resetFlags();
                    hiScores[2] = 2;
                    hiScores[1] = hiScores[0];
                    hiScores[0] = 62;
                }
                break;
            default:
                break;
        }

    }
    
    /**
     * Only mode 3 is handled: it stores the name, sets code 63 and asks the client for user info;
     * other modes are ignored.
     */
    public final void setUserInfo(String name, int mode)
    {       
        if (mode == 3) {
           this.playerName = name;
           hiScores[0] = 63;
           GameMenuCanvas.mboxClient.getUserInfo();
           dirty = true;
        }
    }
  
    public final void onSelect(int option)
    {
        if (option == 0)
        {
            pushInt(gameState, 4);
            pushByte(flags, 37);
            dirty = true;
            return;
        }
        if (option == 3)
        {              
            // Array assignment makes row 1 refer to the same inner array as row 0, so later writes
            // through either index affect both.
            animTimers[1] = animTimers[0];
            hiScores[0] = 64;        
            dirty = true;
            
            return;
        }
    }

    /**
     * Confirm opens the client box (any exception is printed and the screen stays), back switches
     * to state 38, and the third input requests player info.
     */
    private void handleMenu()
    {
        if (getFlag(-5) == 1 || getFlag(-6) == 1)
        {      
            resetFlags();
            renderer.getMboxClient();
            try {     
                GameMenuCanvas.mboxClient.startMBox(1,10);
                
            } catch (Exception e) { e.printStackTrace(); }
        }
        else 
        if (getFlag(-7) == 1)
        {            
            resetFlags();
            pushInt(gameState, 38);
            pushByte(flags, 0);
        }
    else if (getFlag(48) == 1)
    {
        resetFlags();            
        GameMenuCanvas.mboxClient.requestPlayerInfo(4, 10, 0);
                  
    }
                    
}
}
