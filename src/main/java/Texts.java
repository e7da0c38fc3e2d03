/**
 * Тексты меню и подписи оружия.
 */
public final class Texts
{
    /* Пункты главного меню; пустой пункт 2 рисуется как надпись о звуке (сравнивается по ссылке) */
    public static final String[] mainMenuItems = { "Новая игра", "Продолжить", "", "Справка", "Авторы", "Выход" };

    /* Надпись пункта звука: включён, выключен */
    public static final String[] soundLabels = { "Звук: вкл", "Звук: выкл" };

    /* Игровое меню */
    public static final String[] gameMenuItems = { "Играть", "В меню" };

    /* Ответы на вопрос "Переиграть?" */
    public static final String[] gameOverItems = { "Да", "Нет" };

    /* Названия оружия 0..8, как PlayerUnit.updateState их применяет */
    public static final String[] labels = { "Диск 1", "Диск 2", "Диск 3", "Суперпрыжок", "Волна",
                                            "Сила меча", "Заморозка", "Самонаведение", "Неуязвимость" };
}
