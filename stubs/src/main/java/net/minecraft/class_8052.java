// Stand-in for Minecraft's SmithingTemplateItem (net.minecraft.item.SmithingTemplateItem), for the build and the start example: a smithing template with its texts and empty-slot icons.
package net.minecraft;

import java.util.List;

/**
 * Unlike the game's SmithingTemplateItem, which writes its title, applies-to and ingredients texts
 * into the item tooltip, this stub adds no tooltip lines and only stores and returns them.
 */
public class class_8052 extends class_1792 {
    private final class_2561 appliesToText, ingredientsText, titleText, baseSlotDescriptionText, additionsSlotDescriptionText;
    private final List<class_2960> emptyBaseSlotTextures, emptyAdditionsSlotTextures;

    public class_8052(class_2561 appliesToText, class_2561 ingredientsText, class_2561 titleText, class_2561 baseSlotDescriptionText,
                      class_2561 additionsSlotDescriptionText, List<class_2960> emptyBaseSlotTextures, List<class_2960> emptyAdditionsSlotTextures) {
        super(new class_1792.class_1793());
        this.appliesToText = appliesToText;
        this.ingredientsText = ingredientsText;
        this.titleText = titleText;
        this.baseSlotDescriptionText = baseSlotDescriptionText;
        this.additionsSlotDescriptionText = additionsSlotDescriptionText;
        this.emptyBaseSlotTextures = emptyBaseSlotTextures;
        this.emptyAdditionsSlotTextures = emptyAdditionsSlotTextures;
    }

    public class_2561 getAppliesToText() { return appliesToText; }
    public class_2561 getIngredientsText() { return ingredientsText; }
    public class_2561 getTitleText() { return titleText; }
    public class_2561 getBaseSlotDescriptionText() { return baseSlotDescriptionText; }
    public class_2561 getAdditionsSlotDescriptionText() { return additionsSlotDescriptionText; }
    public List<class_2960> getEmptyBaseSlotTextures() { return emptyBaseSlotTextures; }
    public List<class_2960> getEmptyAdditionsSlotTextures() { return emptyAdditionsSlotTextures; }
}
