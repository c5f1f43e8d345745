package app;

import Controller.MainGuiController;

import javafx.application.Application;

//Starts the down feed program: the main window is MainGuiController, its view BennetGui.fxml sits beside this class
public class Main
{
    public static void main(String[] args)
    {
        Application.launch(MainGuiController.class, args);
    }
}
